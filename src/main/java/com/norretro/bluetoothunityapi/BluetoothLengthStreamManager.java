/*
 * Buffers incoming chunks and walks them prefix by prefix, raising each complete message without
 * its length byte, and keeps an unfinished message for the next chunk. sendData adds the same
 * one-byte prefix to outgoing data.
 */
package com.norretro.bluetoothunityapi;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Each message travels after one byte that holds its length, from 0 to 255.
 */
public class BluetoothLengthStreamManager extends BluetoothStreamManager {
    private final ByteArrayOutputStream messageBuffer = new ByteArrayOutputStream();

    public BluetoothLengthStreamManager(BluetoothHelper helper) {
        super(helper);
    }

    @Override
    public void OnMessageReceived(byte[] buff) {
        messageBuffer.write(buff, 0, buff.length);
        byte[] buffered = messageBuffer.toByteArray();
        int start = 0;
        // Raise every complete message; an incomplete one waits for the next chunk.
        while (start < buffered.length) {
            // With a prefix byte of 3 at start 0, end is 4: bytes 1 to 3 are the message and the
            // next prefix sits at 4. The & 0xFF makes a byte such as 0xC8 read as 200, not -56.
            int end = start + 1 + (buffered[start] & 0xFF);
            if (end > buffered.length)
                break;
            helper.invokeDataReceivedEvent(new CharArrayWrapper(Arrays.copyOfRange(buffered, start + 1, end)));
            start = end;
        }
        // The tail that is kept starts at an unread prefix, so the next chunk's bytes append
        // directly after it.
        messageBuffer.reset();
        messageBuffer.write(buffered, start, buffered.length - start);
    }

    @Override
    public void Listen() {
        transceiver.listen();
    }

    @Override
    public void sendData() {
        byte[] buff = new byte[data_out.length + 1];
        // Writes the length ahead of the payload, matching what OnMessageReceived expects to read.
        buff[0] = (byte) data_out.length;
        System.arraycopy(data_out, 0, buff, 1, data_out.length);
        transceiver.write(buff);
    }
}
