/*
 * Splits an incoming Bluetooth byte stream into text messages at a terminator string;
 * BluetoothHelper picks it for terminators of two or more characters. Each chunk is decoded and
 * appended to a pending buffer. Every complete message before a terminator goes to the helper's
 * data-received event, and the text after the last terminator waits for later chunks. Outgoing
 * data can be suffixed with the terminator.
 */
package com.norretro.bluetoothunityapi;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.Arrays;
import java.util.regex.Pattern;

public class BluetoothTerminatorCharStreamManager extends BluetoothStreamManager{

    private final String terminationChar;
    private String messageBuffer;
    private final boolean appendTerminator;

    // Decodes across chunks: the bytes of a character split between two chunks wait in undecoded
    private final CharsetDecoder decoder = Charset.defaultCharset().newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
    private byte[] undecoded = new byte[0];


    public BluetoothTerminatorCharStreamManager(BluetoothHelper h, String terminatorString, boolean appendTerminatorChar) {
        super(h);
        terminationChar = terminatorString;
        messageBuffer = "";
        appendTerminator = appendTerminatorChar;
    }

    @Override
    public void OnMessageReceived(byte[] buff) {
        // Leftover bytes from the previous chunk go first, so a character split across two chunks
        // is completed before decoding.
        byte[] bytes = Arrays.copyOf(undecoded, undecoded.length + buff.length);
        System.arraycopy(buff, 0, bytes, undecoded.length, buff.length);
        ByteBuffer in = ByteBuffer.wrap(bytes);
        CharBuffer out = CharBuffer.allocate(bytes.length);
        // Passing false for end of input leaves an incomplete trailing byte sequence unread
        // instead of replacing it, and in.position() marks where it starts.
        decoder.decode(in, out, false);
        undecoded = Arrays.copyOfRange(bytes, in.position(), bytes.length);
        String received = new String(out.array(), 0, out.position());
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
            // The outgoing bytes become text before the terminator is added, and the result is
            // encoded again with the platform default charset.
            String data = BytetoString(data_out, data_out.length);
            data = data.concat(terminationChar);
            transceiver.write(data.getBytes());
        }
    }
}
