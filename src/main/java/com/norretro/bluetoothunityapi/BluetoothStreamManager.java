package com.norretro.bluetoothunityapi;

import com.norretro.bluetoothunityapi.transceiver.ITransceiver;

/**
 * Base of the stream managers: cuts the bytes that the helper's transceiver receives into
 * messages, and frames the data that sendData writes through it.
 */
public abstract class BluetoothStreamManager implements ITransceiver.OnTransceiverMessageReceived {

    protected BluetoothHelper helper;

    protected ITransceiver transceiver;

    /**
     * The data that the next sendData call writes.
     */
    protected byte[] data_out;

    public BluetoothStreamManager(BluetoothHelper helper) {
        this.helper = helper;
        // Taken once: the classic helper builds a new transceiver on each call.
        transceiver = helper.getTransceiver();
        transceiver.setOnMessageReceived(this);
    }

    public void set(String data) {
        data_out = data.getBytes();
    }

    public void set(byte[] data) {
        data_out = data;
    }

    public void setStopThread(boolean stop) {
        transceiver.stop(stop);
    }

    public String BytetoString(byte[] data, int length) {
        return new String(data, 0, length);
    }

    public Byte[] toObject(byte[] data) {
        Byte[] objects = new Byte[data.length];
        for (int i = 0; i < data.length; i++)
            objects[i] = data[i];
        return objects;
    }

    /**
     * Start receiving messages from the device
     */
    public abstract void Listen();

    /**
     * Write data_out to the device, framed as this manager's messages are
     */
    public abstract void sendData();
}
