/*
 * Manages a Bluetooth Classic serial link to one device that has already been paired, picked by
 * name or address. BTinit resets the helper and runs searchForDevice; connect needs that search to
 * have found a match, and it opens an RFCOMM socket on a worker thread. That socket fills the
 * stream fields, which getTransceiver hands to a SocketTransceiver for reading and writing.
 * Broadcast receivers handle discovery results and drops of the link. Every GATT call throws,
 * because those features belong to BLE.
 */
package com.norretro.bluetoothunityapi;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import com.norretro.bluetoothunityapi.ble.BluetoothHelperCharacteristic;
import com.norretro.bluetoothunityapi.ble.BluetoothHelperService;
import com.norretro.bluetoothunityapi.transceiver.ITransceiver;
import com.norretro.bluetoothunityapi.transceiver.SocketTransceiver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Handles Bluetooth Classic Connection like Serial, HC-05, etc..
 */
public class ClassicBluetoothHelper extends BluetoothHelper {
    //fields
    private BluetoothSocket socket;
    /**
     * True while stateChanged is registered, so that connect registers it at most once and
     * disconnect unregisters it only when it is actually registered.
     */
    private boolean initalizedIntent;
    /**
     * Fixed service UUID, used only by the fallback socket path in connect.
     */
    private final UUID PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

    /**
     * Both streams are null until a connection attempt in connect succeeds.
     */
    private OutputStream outputStream;
    private InputStream inputStream;
    public boolean isStopThread() {
        return stopThread;
    }



    /**
     * This deligate will fire when message is received via Bluetooth
     */
    @Override
    public void setOnDataReceivedListener(BluetoothEventListener listener) {
        this.listeners.add(listener);
    }

    /**
     * Constructor
     * @param context Context of the app
     * @param deviceName Name of the device
     * @throws BluetoothHelperException
     */
    ClassicBluetoothHelper(Context context, String deviceName) throws  BluetoothHelperException
    {
        super(context,deviceName);
    }

    /**
     * Initialize this instance to prepare to search for device
     * @throws BluetoothHelperException
     */
    protected void BTinit() throws BluetoothHelperException {
        super.BTinit();
        initalizedIntent = false;
        this.searchForDevice();
    }

    /**
     * Looks only at bonded devices and never runs discovery, so a device that is not paired is
     * never found.
     */
    protected void searchForDevice(){

        devicePaired = false;
        this.device = null;

        //if there is no Filters then return
        if(deviceName == null && deviceAddress == null)
            return;

        // Without an adapter there is nothing to search, so devicePaired stays false and connect
        // will throw.
        if(bluetoothAdapter == null)
        {
            return;
        }

        Set<BluetoothDevice> paired = bluetoothAdapter.getBondedDevices();

        //loop through all bonded/paired devices
        for (BluetoothDevice d : paired)
        {
            // When a name is set it takes precedence and the address is ignored. The first bonded
            // device that matches wins, and it is wrapped with a signal value of 0.
            if(deviceName != null)
            {
                if(deviceName.equals(d.getName())) {
                    bt_device = new ScanResultBluetoothDevice(d, 0);
                    devicePaired = true;
                    break;
                }
            }else {
                if(d.getAddress().equals(deviceAddress)) {
                    bt_device = new ScanResultBluetoothDevice(d, 0);
                    devicePaired = true;
                    break;
                }
            }
        }

        // This is cache for those device that IS paired
        // So that we can get relative info about the paired device like name, address
        // So that user does not have to do manually
        if(devicePaired) {
            this.device = new BluetoothDeviceAddress(bt_device.getName(),bt_device.getAddress());
        }
    }


    /**
     * Disconnects for the device.
     */
    @Override
    public void disconnect()
    {
        connected = false;
        // Unregistering a receiver that was never registered would throw, so the flag guards it.
        if (initalizedIntent) {
            initalizedIntent = false;
            context.unregisterReceiver(stateChanged);
        }
        //Attempt to close all streams
        try {
            // The reading thread is told to stop before the streams are closed; SocketTransceiver
            // notes that closing a stream under a thread still reading throws. Close errors are
            // swallowed, so disconnect itself never throws.
            if (streamManager != null)
                streamManager.setStopThread(true);

            if(outputStream != null)
                outputStream.close();

            if(inputStream != null)
                inputStream.close();
        } catch (IOException e) {


        }
    }

    /**
     * This method will enable required permissions if they are not granteds
     * @param con Context of the current .apk
     */
    public static void EnablePermission(final Context con)
    {
        // Runtime permission checks only exist from API 23 on; older versions grant at install.
        // Each missing permission is requested on its own with request code 1, and con must be an
        // Activity for the cast to work.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(con.checkSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED)
                ((Activity)con).requestPermissions(new String[]{Manifest.permission.BLUETOOTH}, 1);
            if (con.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                ((Activity)con).requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
            if (con.checkSelfPermission(Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED)
                ((Activity)con).requestPermissions(new String[]{Manifest.permission.BLUETOOTH_ADMIN}, 1);
        }
    }

    /**
     * Starts scanning for near by devices
     */
    @Override
    public boolean scanNearbyDevices()
    {
        // A second scan while one is running is refused and returns false, not queued.
        if(isScanning)
            return false;

        IntentFilter filter = new IntentFilter();
        // The results of each scan replace those of the previous one.
        nearbyDevices.clear();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        context.registerReceiver(bReceiver,filter);

        if(!bluetoothAdapter.startDiscovery()) {
            // If discovery fails to start, the receiver is removed at once so it is not left
            // registered.
            context.unregisterReceiver(bReceiver);
            return false;
        }

        isScanning = true;

        // new Handler() binds to the Looper of the calling thread, so this method must run on a
        // thread that has one, such as the main thread.
        Handler h = new Handler();

        //Cancel scanning after 4 seconds
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                // After 4000 ms discovery is cancelled and the receiver is removed. isScanning is
                // then cleared before listeners hear that the scan ended, so they may start a new
                // scan from that callback.
                bluetoothAdapter.cancelDiscovery();
                context.unregisterReceiver(bReceiver);
                isScanning = false;
                invokeOnScanEnded();
            }
        },4000);


        return true;
    }

    /**
     * Used internally to capture nearby devices
     */
    private final BroadcastReceiver bReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action))
            {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                //Attempt to add to list
                BluetoothDeviceAddress dev = new BluetoothDeviceAddress(device.getName(),device.getAddress());
                // Every ACTION_FOUND broadcast appends an entry, so a device reported twice during
                // one scan is listed twice.
                nearbyDevices.add(dev);

            }
        }
    };
    /**
     * Attempt to connect to device
     * @throws BlueToothNotReadyException
     */
    @Override
    public void connect() throws BlueToothNotReadyException
    {
        // A call made while a connection is pending or open returns without error.
        if(isConnecting || connected)
            return;

        if(!devicePaired)
            throw new BlueToothNotReadyException();

        // The ACL receiver is registered once per connection; disconnect unregisters it.
        if(!initalizedIntent)
        {
            initalizedIntent = true;
            context.registerReceiver(stateChanged, new IntentFilter(  BluetoothDevice.ACTION_ACL_DISCONNECTED));
        }

        connected = false;
        isConnecting = true;

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {

                try {

                    // Below API 17 the reflective path is skipped on purpose by throwing, which
                    // sends control straight to the fallback below.
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
                        throw new Exception();

                    // First attempt: a method named createRfcommSocket is looked up by reflection
                    // and invoked with channel 1.
                    Method m = bt_device.getBluetoothDevice().getClass().getMethod("createRfcommSocket", int.class);
                    socket = (BluetoothSocket) m.invoke(bt_device.getBluetoothDevice(), 1);

                    socket.connect();
                    outputStream = socket.getOutputStream();
                    inputStream = socket.getInputStream();
                    invokeOnConnected();
                } catch (Exception e) {

                    try {
                        // Any half-open socket from the first attempt is closed before the
                        // UUID-based socket replaces it.
                        if (socket != null)
                            socket.close();
                        socket = bt_device.getBluetoothDevice().createRfcommSocketToServiceRecord(PORT_UUID);
                        socket.connect();
                        outputStream = socket.getOutputStream();
                        inputStream = socket.getInputStream();
                        invokeOnConnected();
                    } catch (Exception ex)
                    {


                        // The failure is reported only after both attempts have failed.
                        invokeOnConnectionFailed();
                    }

                }
                // Reached on both success and failure, so a later connect call is no longer
                // blocked.
                isConnecting = false;
            }
        });

        t.start();
    }

    /**
     * Listens for the device disconnecting
     */
    private final BroadcastReceiver stateChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Registered only for ACTION_ACL_DISCONNECTED, so every broadcast received here means
            // a link dropped. It does not check which device the broadcast is for.
            invokeOnConnectionFailed();
            connected = false;

        }
    };

    public InputStream getInputStream() {
        return inputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    @Override
    public ITransceiver getTransceiver() {
        // A new transceiver is built on each call. It reads the streams from this helper when it
        // starts listening, so call it only after a connection succeeds.
        return new SocketTransceiver(this);
    }

    @Override
    public List<BluetoothDeviceAddress> getPairedDevicesList() {
        // Builds a fresh list from the bonded set on each call, so changing the result does not
        // affect the helper.
        List<BluetoothDeviceAddress> pairedDevices = new ArrayList<>();
        for (BluetoothDevice d : bluetoothAdapter.getBondedDevices())
            pairedDevices.add(new BluetoothDeviceAddress(d.getName(), d.getAddress()));
        return pairedDevices;
    }

    /**
     * GATT services and characteristics belong to BLE; the members below always throw.
     */
    @Override
    public void subscribe(BluetoothHelperService service) {
        throw new MethodNotSupportedException();
    }

    @Override
    public void subscribe(BluetoothHelperCharacteristic characteristic) {
        throw new MethodNotSupportedException();
    }

    @Override
    public void writeCharacteristic(BluetoothHelperCharacteristic characteristic, byte[] data) {
        throw new MethodNotSupportedException();
    }

    @Override
    public void readCharacteristic(BluetoothHelperCharacteristic characteristic) {
        throw new MethodNotSupportedException();
    }

    @Override
    public void setTxCharacteristic(BluetoothHelperCharacteristic characteristic) {
        throw new MethodNotSupportedException();
    }

    @Override
    public void setRxCharacteristic(BluetoothHelperCharacteristic characteristic) {
        throw new MethodNotSupportedException();
    }

    @Override
    public List<BluetoothHelperService> getGattServices() {
        throw new MethodNotSupportedException();
    }

    @Override
    public void OnDeviceChosen(BluetoothDevice device) {
        throw new MethodNotSupportedException();
    }
}
