package com.norretro.bluetoothunityapi;

/**
 * The caller's own way to cut incoming bytes into messages.
 */
public interface IStreamManager {
    /**
     * @param message the bytes just received
     * @return a finished message, or null while more bytes are needed
     */
    byte[] OnMessageReceived(byte[] message);
}
