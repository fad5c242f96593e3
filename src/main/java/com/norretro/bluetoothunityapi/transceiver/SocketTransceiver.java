package com.norretro.bluetoothunityapi.transceiver;

import com.norretro.bluetoothunityapi.ClassicBluetoothHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Manages the reading and writing of data via an InputStream and OutputStream
 */
public class SocketTransceiver implements ITransceiver {

    private ClassicBluetoothHelper helper;      //The ClassicBluetoothHelper that this transceiver listens for data on
    private ITransceiver.OnTransceiverMessageReceived listener; //Invoked when a message is received
    private InputStream inputStream;            //Set only when the "Listen" method is called
    private volatile boolean stopThread;        //Setting this to true will stop the read operation on the next iteration
    private boolean listening;                  //Set to true when listening, preventing 'listen' being called repeatedly
    private Thread thread;                      //Read operations are wrapped within this thread for non-blocking operation

    /**
     * Constructor
     * @param helper The ClassicBluetoothHelper that stores the connected Socket
     */
    public SocketTransceiver(ClassicBluetoothHelper helper) {
        this.helper = helper;
        stopThread = false;
        listening = false;
    }

    /**
     * Activates the listen mode.
     * Does nothing if the listen mode is already running
     */
    @Override public void listen() {
        if(listening)
            //Already listening
            return;

        listening = true;

        inputStream = helper.getInputStream();
        thread = new Thread(new Runnable() {

            @Override
            public void run() {
                //Allocate buffer
                byte[] buffer = new byte[4096];
                int bytes_read; //Stores the number of bytes read

                //Continue checking for new bytes
                while(!Thread.currentThread().isInterrupted() && !stopThread) {
                    try {
                        // Reading only when bytes are waiting keeps read() from blocking, so the
                        // stop flag is rechecked at least every 50 ms while idle.
                        if(inputStream.available() == 0) {
                            //Wait a set length of time before checking again
                            //This prevents high cpu usage
                            Thread.sleep(50);
                            continue;
                        }

                        //Read the available bytes
                        bytes_read = inputStream.read(buffer);

                        //Send message if there is a listener subscribed
                        if(listener != null) {
                            // The buffer is reused by the next read, so the listener gets its own
                            // copy trimmed to the bytes actually read.
                            byte[] out = Arrays.copyOfRange(buffer, 0, bytes_read);
                            listener.OnMessageReceived(out);
                        }
                    } catch(IOException | InterruptedException ex) {
                        //Connection failed
                        if(!stopThread) //NOT stopping intentionally
                            helper.invokeOnConnectionFailed();
                        // Setting the flag after the callback ends the loop and keeps the check
                        // after the loop from reporting the same failure a second time.
                        stopThread = true;
                    }
                }

                // Clearing this lets listen() start a new thread, but that thread exits at once
                // unless stop(false) has first reset the stop flag.
                listening = false;

                if(!stopThread)
                    //The thread ended unexpectedly, invoke the failed callback
                    helper.invokeOnConnectionFailed();
            }
        });

        thread.start();
    }

    /**
     * Sets the callback invoked when a message is received
     * @param listener see OnMessageReceived for more information
     */
    @Override
    public void setOnMessageReceived(ITransceiver.OnTransceiverMessageReceived listener) {
        this.listener = listener;
    }

    /**
     * Write a single byte
     * @param value The byte to write
     */
    @Override public void write(byte value) {
        try {
            helper.getOutputStream().write(value);
        }catch(Exception ex) {
            // The stop flag is set before the callback so the reader thread exits without
            // reporting the failure again.
            stopThread = true;
            helper.invokeOnConnectionFailed();
            ex.printStackTrace();
        }
    }

    /**
     * Retrieves the thread doing the read operations
     * @return The thread
     */
    public Thread getThread() { return thread; }

    /**
     * Write an array of data
     * @param data The array of data
     */
    @Override public void write(byte[] data) {
        try {
            helper.getOutputStream().write(data);
        }catch(Exception ex) {
            stopThread = true;
            //Failed Operation. Notify listeners
            helper.invokeOnConnectionFailed();
            ex.printStackTrace();
        }
    }

    /**
     * Will stop the reading operation if the stopping parameter is true
     * @param stopping The new value of the stop flag
     */
    @Override
    public void stop(boolean stopping) {
        // A true value takes effect after the current sleep, read or listener call returns.
        stopThread = stopping;
    }
}
