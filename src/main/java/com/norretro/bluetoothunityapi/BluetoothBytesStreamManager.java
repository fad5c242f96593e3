/*
 * Splits a byte stream into messages at a terminator sequence and can append that terminator to
 * outgoing data. OnMessageReceived matches incoming bytes against the terminator with a small
 * state machine. It raises the helper's data-received event for each complete message. Listen and
 * sendData pass through to the transceiver.
 */
package com.norretro.bluetoothunityapi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BluetoothBytesStreamManager  extends BluetoothStreamManager{

    private byte[] terminator;
    private byte[] tempData;
    /**
     * Counts how many terminator bytes have matched so far; tempData holds them until they are
     * confirmed or flushed back into the message.
     */
    private int state;
    private List<Byte> messageBuffer = new ArrayList<>();
    private final boolean appendTerminator;


    public BluetoothBytesStreamManager(BluetoothHelper helper, byte[] terminator, boolean appendTerminator) {
        super(helper);
        this.appendTerminator = appendTerminator;
        // A null or empty terminator becomes a single zero byte, so messages are zero-terminated.
        if(terminator == null || terminator.length == 0){
            this.terminator = new byte[] {0};
        }else
            this.terminator = terminator;
        state = 0;

        tempData = new byte[this.terminator.length];
    }



    // Splits incoming bytes into messages at each occurrence of the terminator sequence.
    @Override
    public void OnMessageReceived(byte[] buff) {

        // state and messageBuffer persist between calls, so a terminator split across two buffers
        // is still recognized.
        for (int i = 0; i < buff.length; i++) {
            if(buff[i] == terminator[state]){
                tempData[state] = terminator[state];
                state++;
                if(state == terminator.length) {
                    state = 0;
                    // The terminator bytes are not part of the delivered message.
                    helper.invokeDataReceivedEvent(new CharArrayWrapper(messageBuffer.toArray()));
                    messageBuffer.clear();
                }
            }else{
                // On a mismatch, the longest matched tail that is also a head of the terminator
                // stays matched; only the bytes before it are flushed into the message, and the
                // current byte is re-checked from there.
                int keep = state > 0 ? state - 1 : 0;
                // Example: terminator {1,1,2} and input 1,1,1,2. After two 1s, state is 2, and the
                // third 1 fails against 2. keep=1 works because the tail {1} equals the head {1}.
                // One 1 is flushed and state becomes 1. Re-checking that 1 makes state 2, then 2
                // completes, giving message [1].
                while (keep > 0 && !Arrays.equals(Arrays.copyOfRange(terminator, state - keep, state), Arrays.copyOf(terminator, keep)))
                    keep--;
                for (int j = 0; j < state - keep; j++) {
                    messageBuffer.add(tempData[j]);
                }
                if(state != 0){
                    state = keep;
                    i--;
                }else{
                    messageBuffer.add(buff[i]);
                }
            }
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

        // Example: data {5,6} with terminator {0} is sent as {5,6,0}.
        byte[] buff = Arrays.copyOf(data_out,data_out.length+terminator.length);

        System.arraycopy(terminator, 0, buff, data_out.length, terminator.length);

        transceiver.write(buff);
    }
}
