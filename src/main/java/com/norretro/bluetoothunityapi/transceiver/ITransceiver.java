package com.norretro.bluetoothunityapi.transceiver;

/**
 * Moves bytes between a stream manager and the connected device, over a socket or a GATT
 * characteristic.
 */
public interface ITransceiver {

    /**
     * Receives each chunk of bytes that arrives from the device
     */
    interface OnTransceiverMessageReceived {
        void OnMessageReceived(byte[] message);
    }

    /**
     * Starts delivering incoming bytes to the listener
     */
    void listen();

    /**
     * Stops or resumes the delivery of incoming bytes
     * @param stop true to stop
     */
    void stop(boolean stop);

    void write(byte data);

    void write(byte[] data);

    void setOnMessageReceived(OnTransceiverMessageReceived listener);
}
