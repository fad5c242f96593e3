/*
 * Appends each incoming chunk to a buffer, cuts off as many whole messages of the set length as
 * the buffer holds, raises each one as a data event, and keeps the remainder for the next chunk.
 * Data is sent exactly as set.
 */
package com.norretro.bluetoothunityapi;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Raises a message each time the given number of bytes has come in; the rest waits for the next.
 */
public class BluetoothFixedLengthStreamManager extends BluetoothStreamManager {
    private final int length;
    private final ByteArrayOutputStream messageBuffer = new ByteArrayOutputStream();

    public BluetoothFixedLengthStreamManager(BluetoothHelper helper, int length) {
        super(helper);
        this.length = length;
    }

    @Override
    public void OnMessageReceived(byte[] buff) {
        messageBuffer.write(buff, 0, buff.length);
        byte[] buffered = messageBuffer.toByteArray();
        int start = 0;
        // With length 4 and 10 bytes buffered, two messages go out (bytes 0 to 3 and 4 to 7), and
        // start ends at 8.
        while (buffered.length - start >= length) {
            helper.invokeDataReceivedEvent(new CharArrayWrapper(Arrays.copyOfRange(buffered, start, start + length)));
            start += length;
        }
        // Only the unconsumed tail is kept, here the last 2 bytes, so the bytes left between calls
        // are always fewer than length.
        messageBuffer.reset();
        messageBuffer.write(buffered, start, buffered.length - start);
    }

    @Override
    public void Listen() {
        transceiver.listen();
    }

    @Override
    public void sendData() {
        transceiver.write(data_out);
    }
}
