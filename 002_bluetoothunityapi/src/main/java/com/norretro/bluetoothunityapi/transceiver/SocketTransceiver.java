/*
 * Reads incoming Bluetooth bytes on a background thread and hands each chunk to a listener, and
 * writes single bytes or arrays to the helper's output stream. listen() fetches the input stream
 * and starts the polling thread. The volatile stopThread flag is shared by that thread, the write
 * methods and stop(); any path that sets it ends the read loop. Each failure goes through
 * helper.invokeOnConnectionFailed().
 */
package com.norretro.bluetoothunityapi.transceiver;

import com.norretro.bluetoothunityapi.ClassicBluetoothHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class SocketTransceiver implements ITransceiver {
    private ClassicBluetoothHelper helper;
    private InputStream inputStream;
    private OnTransceiverMessageReceived listener;
    /**
     * Volatile because the reader thread polls it while other threads set it.
     */
    private volatile boolean stopThread;
    private Thread thread;

    public SocketTransceiver(ClassicBluetoothHelper helper) {
        this.helper = helper;
        stopThread = false;
    }

    @Override
    public void listen() {
        inputStream = helper.getInputStream();
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[1024];
                while (!Thread.currentThread().isInterrupted() && !stopThread) {
                    try {
                        // Skips the blocking read when nothing is buffered, so the loop keeps
                        // polling and can still notice the stop flag.
                        if (inputStream.available() == 0)
                            continue;

                        int bytes_read = inputStream.read(buffer);

                        if (listener != null) {
                            // Copies only the bytes just read; for 5 bytes read the listener gets
                            // a 5-element array.
                            byte[] out = Arrays.copyOfRange(buffer, 0, bytes_read);
                            listener.OnMessageReceived(out);
                        }
                    } catch (IOException ex) {
                        // A failure is reported only if no stop was requested, and setting the
                        // flag also stops the check after the loop from reporting it again.
                        if (!stopThread)
                            helper.invokeOnConnectionFailed();

                        stopThread = true;
                    }
                }
                // Reached without the flag set only when the thread was interrupted, which is
                // reported as a failed connection.
                if (!stopThread)
                    helper.invokeOnConnectionFailed();
            }
        });
        thread.start();
    }

    @Override
    public void setOnMessageReceived(OnTransceiverMessageReceived listener) {
        this.listener = listener;
    }

    @Override
    public void write(byte b) {
        try {
            helper.getOutputStream().write(b);
        } catch (Exception ex) {
            // Setting the flag before reporting ends the reader loop and keeps it from reporting
            // again.
            stopThread = true;
            helper.invokeOnConnectionFailed();
            ex.printStackTrace();
        }
    }

    public Thread getThread() { return thread; }

    @Override
    public void write(byte[] b) {
        try {
            helper.getOutputStream().write(b);
        } catch (Exception ex) {
            stopThread = true;
            helper.invokeOnConnectionFailed();
            ex.printStackTrace();
        }
    }

    @Override
    public void stop(boolean stop) {
        // Passing true ends the read loop at its next check without reporting a failure.
        stopThread = stop;
    }
}
