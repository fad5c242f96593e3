package com.norretro.bluetoothunityapi;

/**
 * A message handed to the listeners: one char per byte, from 0 to 255.
 */
public class CharArrayWrapper {
    private final char[] data;

    public CharArrayWrapper(byte[] bytes) {
        data = new char[bytes.length];
        for (int i = 0; i < bytes.length; i++)
            data[i] = (char) (bytes[i] & 0xFF);
    }

    public CharArrayWrapper(char[] chars) {
        data = chars;
    }

    /**
     * @param bytes Byte objects, as List&lt;Byte&gt;.toArray() gives them
     */
    public CharArrayWrapper(Object[] bytes) {
        data = new char[bytes.length];
        for (int i = 0; i < bytes.length; i++)
            data[i] = (char) (((Byte) bytes[i]) & 0xFF);
    }

    public char[] getData() {
        return data;
    }
}
