package com.norretro.bluetoothunityapi.transceiver;

import com.norretro.bluetoothunityapi.ClassicBluetoothHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * A Transceiver for Bluetooth Classic/Serial connections
 */
public class SocketTransceiver implements ITransceiver  {
    public SocketTransceiver(ClassicBluetoothHelper helper) {
        this.helper = helper;
        this.stopThread = false;
    }

    private InputStream inputStream;
    private ClassicBluetoothHelper helper;
    private volatile boolean stopThread;
    private OnTransceiverMessageReceived listener;

    /**
     * Listens to incoming bytes into the Serial Input Stream
     */
    @Override
    public void listen() {
        // The stream is read once, when listening starts. Call this after a connect succeeds, or
        // the stream is null.
        inputStream = helper.getInputStream();
        // Keep listening to the InputStream while connected
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[1024];  // Buffer store for the stream
                int bytes; // bytes returned from read()
                        /*
                        On Closing, proceed carefully
                        first turn on close flag
                        then wait for this thread to be killed.
                        make sure to close streams only AFTER this thread have been killed.
                        Closing streams without killing thread will throw Exception

                         */
                while (!Thread.currentThread().isInterrupted()) {
                    // Stop this thread instance
                    if(stopThread)
                        break;
                    // This polls available() instead of blocking in read(), so stopThread is
                    // checked again on every pass.
                    try {

                        // Read from the InputStream
                        if(inputStream.available() == 0)
                            continue;
                        // One read returns at most 1024 bytes, so a longer message can arrive over
                        // several callbacks.
                        bytes = inputStream.read(buffer);

                        if(listener != null)
                        {
                            //Copy buffer to exact array length
                            byte out[] = Arrays.copyOfRange(buffer,0,bytes);

                            // Each callback gets a copy, because buffer is reused by the next
                            // read.
                            SocketTransceiver.this.listener.OnMessageReceived(out);

                        }
                    } catch (IOException e) {
                                /*
                                    Invoke That Device is Disconnected
                                 */
                        if(!stopThread)
                            helper.InvokeOnConnectionFailed();
                        // Failure is reported only when the stop was not requested, so closing the
                        // streams during Disconnect raises no connection failure.
                        stopThread = true;
                    }
                }

            }

        });
        thread.start();
    }

    /**
     * Delegate that will trigger when message is received
     * @param listener
     */
    public void setOnMessageReceived(OnTransceiverMessageReceived listener)
    {
        this.listener = listener;

    }

    /**
     * Writes a single byte to the stream
     * @param data
     */
    @Override
    public void write(byte data) {
        // A failed write stops the reader loop and reports a connection failure. The exception is
        // not rethrown.
        try {
            this.helper.getOutputStream().write(data);
        } catch (Exception e) {
            //Error writing
            stopThread = true;
            this.helper.InvokeOnConnectionFailed();
            e.printStackTrace();
        }
    }

    @Override
    public void write(byte[] data) {
        try {
            this.helper.getOutputStream().write(data);
        } catch (Exception e) {
            //Error writing
            stopThread = true;
            this.helper.InvokeOnConnectionFailed();
            e.printStackTrace();
        }
    }

    @Override
    public void stop(boolean stop) {
        // stop(false) clears the flag but does not restart a loop that has already ended.
        this.stopThread = stop;
    }


}
