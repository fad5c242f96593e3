/*
 * Passes each chunk the transceiver delivers to the caller's IStreamManager and raises a data
 * event only when that returns a finished message. Outgoing data goes to the transceiver exactly
 * as set, with no framing added.
 */
package com.norretro.bluetoothunityapi;

/**
 * Hands each incoming chunk to the caller's IStreamManager, which decides where messages end.
 */
public class BluetoothCustomStreamManager extends BluetoothStreamManager {
    private final IStreamManager customStreamManager;

    public BluetoothCustomStreamManager(BluetoothHelper helper, IStreamManager customStreamManager) {
        super(helper);
        this.customStreamManager = customStreamManager;
    }

    @Override
    public void OnMessageReceived(byte[] buff) {
        // The caller keeps any partial bytes itself; null means the chunk did not finish a
        // message, so no event is raised.
        byte[] message = customStreamManager.OnMessageReceived(buff);
        if (message != null)
            helper.invokeDataReceivedEvent(new CharArrayWrapper(message));
    }

    @Override
    public void Listen() {
        transceiver.listen();
    }

    @Override
    public void sendData() {
        // The caller's own format must already be in data_out.
        transceiver.write(data_out);
    }
}
