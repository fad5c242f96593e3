package com.norretro.bluetoothunityapi;

import java.util.regex.Pattern;

/**
 * Splits incoming text on a multi-character terminator, carrying incomplete text over between
 * chunks.
 */
public class BluetoothTerminatorCharStreamManager extends BluetoothStreamManager{

    private final String terminationChar;
    private String messageBuffer;
    private final boolean appendTerminator;


    public BluetoothTerminatorCharStreamManager(BluetoothHelper h, String terminatorString, boolean appendTerminatorChar) {
        super(h);
        terminationChar = terminatorString;
        messageBuffer = "";
        appendTerminator = appendTerminatorChar;
    }

    @Override
    public void OnMessageReceived(byte[] buff) {
        String received = new String(buff);
        messageBuffer = messageBuffer.concat(received);
        if(messageBuffer.contains(terminationChar)) {
            // We received one or more messages inside the buffer
            String[] messages = messageBuffer.split(Pattern.quote(terminationChar), -1);
            if (messages.length == 1) {
                helper.invokeDataReceivedEvent(new CharArrayWrapper(messages[0].toCharArray()));
                messageBuffer = "";
            } else if (messages.length > 1) {
                for(int i = 0; i < messages.length - 1; ++i)
                    helper.invokeDataReceivedEvent(new CharArrayWrapper(messages[i].toCharArray()));
                messageBuffer = messages[messages.length-1];
            }
        }
    }

    @Override
    public void Listen() { transceiver.listen(); }


    @Override
    public void sendData() {
        if(!appendTerminator) transceiver.write(data_out);
        else{
            // The outgoing bytes go through a string so the terminator can be appended before
            // encoding again.
            String data = BytetoString(data_out, data_out.length);
            data = data.concat(terminationChar);
            transceiver.write(data.getBytes());
        }
    }
}
