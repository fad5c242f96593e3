package com.norretro.bluetoothunityapi.transceiver;

import com.norretro.bluetoothunityapi.BLEBluetoothHelper;

import java.util.Arrays;

/**
 * Sends data through the helper's GATT characteristic. Incoming data arrives only when the helper
 * calls InvokeMessageReceived.
 */
public class CharacteristicTransceiver implements ITransceiver {
    private BLEBluetoothHelper helper;

    public CharacteristicTransceiver(BLEBluetoothHelper helper) {
        this.helper = helper;
        this.listening = false;
    }

    /**
     * Writes the byte
     * @param data
     */
    @Override
    public void write(byte data) {

        byte arr[] = new byte[1];
        arr[0] = data;
        write(arr);
    }

    /**
     * Writes the entire array
     * @param data
     */
    @Override
    public void write(byte[] data) {
        //Max send size for service is 20 bytes
        int segment = data.length / 20;
        // Example for 45 bytes: segment is 2, so [0,20) and [20,40) are sent, then the tail
        // [40,45).
        int to = 20;

        //Send the full 20 byte segments
        while (segment > 0) {
            byte[] temp = Arrays.copyOfRange(data, to - 20, to);

            to += 20;
            segment -= 1;

            helper.getTxCharacteristic().setValue(temp);
            helper.getGatt().writeCharacteristic(helper.getTxCharacteristic());
            try {
                // A 20 ms pause follows each full chunk so the earlier write can finish. There is
                // no pause before the tail.
                Thread.sleep(20);
            } catch (Exception ex) {
            }
        }

        // An empty array and exact multiples of 20 send no tail.
        if ((data.length % 20) != 0) {
            int mod = data.length % 20;

            byte[] temp = Arrays.copyOfRange(data, to - 20, to - 20 + mod);

            helper.getTxCharacteristic().setValue(temp);
            helper.getGatt().writeCharacteristic(helper.getTxCharacteristic());
        }

    }

    private boolean listening;
    private OnTransceiverMessageReceived listener;

    /**
     * Starts listening for characteristic from the listener
     */
    @Override
    public void listen() {
        listening = true;
    }

    /**
     * Has no effect for characteristics
     * @param stop
     */
    @Override
    public void stop(boolean stop) {
        //Do nothing
    }

    /**
     * Delegate to receiver from the final results
     * @param listener
     */
    @Override
    public void setOnMessageReceived(OnTransceiverMessageReceived listener) {
        this.listener = listener;
    }

    /**
     * The attached BLEHelper class will invoke this method and send the message here
     * @param message
     */
    public void InvokeMessageReceived(byte[] message)
    {
        // Messages that arrive before listen() or with no listener set are dropped.
        if(!listening || listener == null)
            return;

        listener.OnMessageReceived(message);
    }
}
