/*
 * Chunks arrive through OnMessageReceived, which carries an unterminated tail in messageBuffer
 * across calls, so a message split over chunks is emitted once it is complete; outgoing data_out
 * reaches the transceiver through sendData.
 */
package com.norretro.bluetoothunityapi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Splits incoming bytes into messages at a single terminator byte, and appends that byte to
 * outgoing data when appendTerminator is set.
 */
public class BluetoothOneCharStreamManager extends BluetoothStreamManager {
    private byte terminator;
    private List<Byte> messageBuffer;
    private final boolean appendTerminator;

    public BluetoothOneCharStreamManager(BluetoothHelper helper, String terminator, boolean appendTerminator) {
        super(helper);
        this.appendTerminator = appendTerminator;
        messageBuffer = new ArrayList<>();
        // Null, empty or "\0" all give a zero byte; otherwise only the first character counts,
        // cast to its low eight bits.
        if (terminator == null || terminator.length() == 0 || terminator.equals("\0"))
            this.terminator = 0;
        else
            this.terminator = (byte) terminator.charAt(0);

    }

    @Override
    public void OnMessageReceived(byte[] buff) {
        int index, lastIndex;
        index = 0;
        lastIndex = 0;

        // Example with terminator '\n': "ab\ncd" emits any carried bytes plus "ab", moves
        // lastIndex to 3, then keeps "cd"; a following "e\n" emits "cde".
        while ((index = getTerminatorCharIndex(buff, lastIndex)) >= 0) {
            messageBuffer.addAll(Arrays.asList(toObject(Arrays.copyOfRange(buff, lastIndex, index))));
            helper.invokeDataReceivedEvent(new CharArrayWrapper(messageBuffer.toArray()));
            messageBuffer.clear();

            lastIndex = index + 1;
        }

        // -2: trailing bytes without terminator are kept for the next chunk
        if (index == -2) {
            messageBuffer.addAll(Arrays.asList(toObject(Arrays.copyOfRange(buff, lastIndex, buff.length))));
        }
    }

    @Override
    public void Listen() {
        transceiver.listen();
    }

    @Override
    public void sendData() {
        if (!appendTerminator) {
            transceiver.write(data_out);
            return;
        }
        byte[] buff = Arrays.copyOf(data_out, data_out.length + 1);
        buff[buff.length - 1] = terminator;

        transceiver.write(buff);
    }

    private int getTerminatorCharIndex(byte[] array, int startIndex) {
        // -1 means the search starts past the end, because the chunk ended on a terminator or was
        // empty; -2 means bytes remain with no terminator.
        if (startIndex >= array.length)
            return -1;

        int index = startIndex;
        while (array[index] != terminator) {
            index++;
            if (index >= array.length)
                return -2;
        }
        return index;
    }
}
