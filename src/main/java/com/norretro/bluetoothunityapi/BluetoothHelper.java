package com.norretro.bluetoothunityapi;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.norretro.bluetoothunityapi.ble.BluetoothHelperCharacteristic;
import com.norretro.bluetoothunityapi.ble.BluetoothHelperService;
import com.norretro.bluetoothunityapi.transceiver.ITransceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Abstract base for the BLE and classic helpers. It owns the connection flags, the listener list
 * and the single stream manager, and fires events to listeners.
 */
public abstract class BluetoothHelper implements EmptyActivity.EmptyActivityEvent{

    /**
     * Registry of every helper created through GetInstance, keyed by getId(). Nothing here removes
     * entries, so each helper stays reachable by id for the life of the process.
     */
    private static final Map<Integer, BluetoothHelper> helpers = new HashMap<>();

    /**
     * Get an instance of the BluetoothHelper class by its identifier.
     * @param id The identifier of the instance.
     * @return The instance of the BluetoothHelper class.
     */
    public static BluetoothHelper GetInstanceById(int id) {
        return helpers.get(id);
    }

    /**
     * Initialize an instance of the BluetoothHelper class.
     * @param context The context used by the helper, requested permissions need an Activity
     * @param deviceName The name of the device we want to connect to
     * @param isBLE Whether a BLE or a classic bluetooth helper is created
     * @return The created helper
     */
    public static BluetoothHelper GetInstance(Context context, String deviceName, boolean isBLE) {
        // Runs before the helper is built. On API 23+ with any permission missing, the context is
        // cast to Activity, so a non-Activity context fails here.
        EnablePermission(context);

        // Helper to use for reference
        BluetoothHelper helper;
        // A null deviceName is allowed. The constructor still runs searchForDevice with it.
        if(isBLE) helper = new BLEBluetoothHelper(context, deviceName);
        else helper = new ClassicBluetoothHelper(context, deviceName);

        // Store the reference
        helpers.put(helper.getId(), helper);

        return helper;
    }

    /**
     * Initialize an instance of the BluetoothHelper class.
     * @param context The context used by the helper, requested permissions need an Activity
     * @param isBLE Whether a BLE or a classic bluetooth helper is created
     * @return The created helper
     */

    public static BluetoothHelper GetInstance(Context context, boolean isBLE) {
        return GetInstance(context, null, isBLE);
    }

    public static final String TAG = "BluetoothAPI";

    public static abstract class BluetoothHelperException extends RuntimeException {
        BluetoothHelperException(String msg) {
            super(msg);
        }
    }

    public static class BlueToothNotEnabledException extends BluetoothHelperException {
        public BlueToothNotEnabledException() {
            super("Bluetooth is not enabled");
        }
    }
    public static class BlueToothNotSupportedException extends BluetoothHelperException {
        public BlueToothNotSupportedException() {
            super("Bluetooth is not supported");
        }
    }

    public static class BlueToothNotConnectedException extends BluetoothHelperException {
        public BlueToothNotConnectedException() {
            super("Bluetooth is not connected");
        }
    }

    public static class BlueToothNotReadyException extends BluetoothHelperException {
        public BlueToothNotReadyException() {
            super("Bluetooth is not ready");
        }
    }

    public static class BluetoothListeningMethodIsNotSetException extends BluetoothHelperException {
        public BluetoothListeningMethodIsNotSetException() {
            super("Bluetooth listening method is not set");
        }
    }

    public static class ServiceNotFoundException extends BluetoothHelperException {
        public ServiceNotFoundException() {
            super("Service Not Found");
        }
    }

    public static class CharacteristicNotFoundException extends BluetoothHelperException {
        public CharacteristicNotFoundException() {
            super("Characteristic Not Found");
        }
    }

    public static class BlueToothPermissionNotGrantedException extends BluetoothHelperException {
        public BlueToothPermissionNotGrantedException() {
            super("Bluetooth permission is not granted, please call ClassicBluetoothHelper.RequestPermission();");
        }
    }

    public static class BluetoothTransmissionCharacteristicNotSetException extends BluetoothHelperException {
        public BluetoothTransmissionCharacteristicNotSetException() {
            super("Tx Characteristic Not Found, set it with setTxCharacteristic");
        }
    }

    public static class MethodNotSupportedException extends BluetoothHelperException {
        public MethodNotSupportedException() {
            super("Method not supported for this platform");
        }
    }

    protected Context context;

    protected Handler handler;

    protected boolean connected;

    protected boolean devicePaired;

    /**
     * Static, so the scanning flag is shared by every helper instance.
     */
    protected static boolean isScanning = false;

    protected boolean isConnecting;

    protected boolean stopThread;

    protected String deviceName, deviceAddress;

    protected BluetoothDeviceAddress device;

    protected ScanResultBluetoothDevice bt_device;

    /**
     * Static, so scan results are shared by all helpers. invokeOnScanEnded hands this same list to
     * listeners.
     */
    protected static LinkedList<BluetoothDeviceAddress> nearbyDevices = new LinkedList<>();

    protected LinkedList<BluetoothEventListener> listeners;

    protected BluetoothAdapter bluetoothAdapter;

    public void invokeDataReceivedEvent(final CharArrayWrapper message)
    {
        for (BluetoothEventListener l : listeners)
            l.OnDataReceived(message);
    }

    public void invokeOnConnected()
    {
        Log.d(TAG, "Connected");
        // Guards against repeated connect callbacks, so OnConnected fires only once until a
        // failure clears connected.
        if(connected) return;
        connected = true;
        isConnecting = false;
        for (BluetoothEventListener l : listeners)
            l.OnConnected();
    }

    public void invokeOnConnectionFailed()
    {
        Log.d(TAG, "Failed");
        // A failure is reported only while connected or connecting. A second failure, or one
        // before connect() was tried, notifies no one.
        if(!connected && !isConnecting) return;

        connected = false;
        isConnecting = false;
        for (BluetoothEventListener l : listeners)
            l.OnConnectionFailed();
    }

    public void invokeOnScanEnded()
    {
        for (BluetoothEventListener l : listeners)
            l.OnScanEnded(nearbyDevices);
    }

    public void invokeOnServiceNotFound(final String service)
    {
        for(BluetoothEventListener l : listeners)
            l.OnServiceNotFound(service);
    }

    public void invokeOnCharacteristicNotFound(final String service, final String characteristic)
    {
        for(BluetoothEventListener l : listeners)
            l.OnCharacteristicNotFound(service, characteristic);
    }

    public void invokeOnCharacteristicChanged(final byte[] value, final BluetoothHelperCharacteristic characteristic)
    {
        // One wrapper is built and shared by all listeners, not one per listener.
        CharArrayWrapper wrapper = new CharArrayWrapper(value);
        for(BluetoothEventListener l : listeners)
            l.OnCharacteristicChanged(wrapper, characteristic);
    }

    public void invokeOnDescriptorNotFound(final String service, final String characteristic, final String descriptor)
    {
        for(BluetoothEventListener l : listeners)
            l.OnDescriptorNotFound(service, characteristic, descriptor);
    }

    BluetoothHelper(Context context, String deviceName) throws BluetoothHelperException {
        this.context = context;
        // BTinit must come first: setDeviceName triggers searchForDevice, which needs the adapter.
        // The subclass override runs before the subclass's own field initializers, so it can rely
        // only on state set in BTinit.
        BTinit();
        this.setDeviceName(deviceName);
    }

    /**
     * Initialize the bluetooth helper and all related variables
     */
    protected void BTinit() {
        // Handler bound to the main looper, so work posted through it runs on the UI thread.
        handler = new Handler(context.getMainLooper());
        stopThread = true;

        listeners = new LinkedList<BluetoothEventListener>();

        // On API 23+ the adapter comes from the BluetoothManager system service. Older releases
        // use the static default adapter.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            BluetoothManager bluetoothManager = context.getSystemService(BluetoothManager.class);
            bluetoothAdapter = bluetoothManager.getAdapter();
        } else bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        connected = false;
        isConnecting = false;

        // Thrown after the flags and listener list are set. A device without Bluetooth never
        // yields a helper.
        if (bluetoothAdapter == null) throw new BlueToothNotSupportedException();

    }

    /**
     * Set the name of the device we want to connect to
     * @param deviceName The name of the device we want to connect to
     */
    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
        // Name and address are exclusive targets. Setting one clears the other and the cached
        // device, then searches again so devicePaired reflects the new target.
        deviceAddress = null;
        bt_device = null;
        device = null;
        isDevicePaired();
    }

    private static int identifiers = 0;

    /**
     * Ids start at 1 and increase by one per instance: the first helper is 1, the second 2.
     */
    private final int id = ++identifiers;

    public int getId() { return id; }

    /**
     * Set the address of the device we want to connect to
     * @param deviceAddress The address of the device we want to connect to
     */
    public void setDeviceAddress(String deviceAddress) {
        // Stored upper-case so comparisons with adapter addresses do not depend on case. A null
        // address throws NullPointerException here.
        this.deviceAddress = deviceAddress.toUpperCase();
        deviceName = null;
        bt_device = null;
        device = null;
        isDevicePaired();
    }

    /**
     * Get the name of the device we want to connect to
     */
    public String getDeviceName() { return deviceName; }

    /**
     * Get the address of the device we want to connect to
     */
    public String getDeviceAddress() { return deviceAddress; }


    /**
     * Scan for nearby devices
     * @return if the operation was called successfully
     */
    public abstract boolean scanNearbyDevices();

    /**
     * Get the transreceiver
     * @return transreceiver
     */
    public abstract ITransceiver getTransceiver();

    /**
     * Get the connected state
     * @return The status of the connection
     */
    public boolean isConnected() { return connected; }

    /**
     * Search for the bluetooth device and check if it is paired
     */
    protected abstract void searchForDevice();

    /**
     * Manually check the status of the device
     */
    public boolean isDevicePaired() {
        // Refreshes devicePaired through the subclass search before returning it.
        searchForDevice();
        return devicePaired;
    }

    /**
     * Connect to the device saved in the helper, calls on of the listener events upon success or failure
     */
    public abstract void connect();

    /**
     * Set the device by the name of the device and connect to the device saved
     * @param deviceName the name of the device we want to connect to
     */
    public void connect(String deviceName) {
        // Only the name is replaced; deviceAddress and the cached device are left as they were
        // before the search.
        this.deviceName = deviceName;
        searchForDevice();
        connect();
    }

    /**
     * Disconnect the bluetooth connection
     */
    public abstract void disconnect();

    protected BluetoothStreamManager streamManager;

    /**
     * Set the listening interface to read length based messages, should be called once connected
     */
    public void setLengthBasedStream() {
        // The first stream setter wins. While a manager exists, later calls to any set*Stream
        // method are silently ignored.
        if(streamManager != null) return;
        streamManager = new BluetoothLengthStreamManager(this);
    }

    /**
     * Set a custom listening interface from which we can read bytes, should be called once connected, OnMessageReceived will be called every time we receive a message determined by the custom listening interface
     * @param customStreamManager The custom listening interface
     */
    public void setCustomStreamManager(IStreamManager customStreamManager) {
        if(streamManager != null) return;

        streamManager = new BluetoothCustomStreamManager(this, customStreamManager);
    }

    /**
     * Set the listening interface to read a specific amount of bytes, should be called once connected, the API will call OnMessageReceived method every though termination string is received
     * @param terminationStr a char or string to dtermine when to received a message and send an event to the ondata received listener
     */
    public void setTerminatorBasedStream(String terminationStr) { setTerminatorBasedStream(terminationStr, true); }

    /**
     * Set the listening interface to read a specific amount of bytes, should be called once connected, the API will call OnMessageReceived method every though termination string is received
     * @param terminator a byte array to dtermine when to received a message and send an event to the ondata received listener
     */
    public void setTerminatorBasedStream(byte[] terminator) { setTerminatorBasedStream(terminator, true); }

    /**
     * Set the listening interface to read a specific amount of bytes, should be called once connected, the API will call OnMessageReceived method every though termination string is received
     * @param terminationStr a char or string to dtermine when to received a message and send an event to the ondata received listener
     * @param appendTerminator wheter the string should be appended with the terminationstr when sent via sendData() method
     */
    public void setTerminatorBasedStream(String terminationStr, boolean appendTerminator) {
        if(streamManager != null) return;
        // Terminators of two or more characters use the multi-character manager. Null, empty or
        // single-character terminators fall to the one-character manager.
        if(terminationStr != null && terminationStr.length() >= 2) streamManager = new BluetoothTerminatorCharStreamManager(this, terminationStr, appendTerminator);
        else streamManager = new BluetoothOneCharStreamManager(this, terminationStr, appendTerminator);
    }

    /**
     * Set the listening interface to read a specific amount of bytes, should be called once connected, the API will call OnMessageReceived method every though termination string is received
     * @param terminator a byte array to dtermine when to received a message and send an event to the ondata received listener
     * @param appendTerminator wheter the string should be appended with the terminationstr when sent via sendData() method
     */
    public void setTerminatorBasedStream(byte[] terminator, boolean appendTerminator) {
        if(streamManager != null) return;
        streamManager = new BluetoothBytesStreamManager(this, terminator, appendTerminator);
    }

    /**
     * Set the listening interface to read a specific amount of bytes, should be called once connected, the API will call OnMessageReceived method every X bytes are received
     * @param length the maximum number of bytes that can be received by the OnMessageReceived method
     */
    public void setFixedLengthBasedStream(int length) {
        if(streamManager != null) return;
        streamManager = new BluetoothFixedLengthStreamManager(this, length);
    }

    /**
     * Start reading according to the listening interface set using the setLengthBasedStream(), setTerminatorBasedStream() or the setCustomStreamManager(), throws a runtime error if not connected or if the Listeninginterface is not set
     */
    public void startListening() {

        // Connection is checked before the stream manager, so with neither present the
        // not-connected error is reported.
        if(!connected) throw new BlueToothNotConnectedException();
        if(streamManager == null) throw new BluetoothListeningMethodIsNotSetException();
        streamManager.Listen();
    }

    /**
     * Send data to the connected bluetooth device, throws a runtime error if the Listeninginterface is not set
     * @param data the data to send to the connected device
     */
    public void sendData(String data) {
        // Sending needs both a connection and a stream manager. The manager holds the outgoing
        // data between set and sendData.
        if(!connected) throw new BlueToothNotConnectedException();
        else if(streamManager == null) throw new BluetoothListeningMethodIsNotSetException();
        streamManager.set(data);
        streamManager.sendData();
    }

    /**
     * Send data to the connected bluetooth device, throws a runtime error if the Listeninginterface is not set
     * @param data the data to send to the connected device
     */
    public void sendData(byte[] data) {
        // The byte overload also requires devicePaired, not only connected.
        if(!devicePaired || !connected) throw new BlueToothNotConnectedException();
        else if(streamManager == null) throw new BluetoothListeningMethodIsNotSetException();
        else {
            streamManager.set(data);
            streamManager.sendData();
        }
    }

    /**
     * Get the bluetooth device marked as our pairedDevice, this method is only valid once it sets the value of the devicePaired to true, so we should check if the device is paired, if if is not paired use setDeviceName to set the device we want to connect to
     */
    public BluetoothDeviceAddress getBluetoothDevice() {
        // Valid only after a search has marked the device paired.
        if(!devicePaired) throw new BlueToothNotReadyException();
        return device;
    }

    /**
     * Trigger an action when we receive a message through Bluetooth
     * @param listener An anonymous class that implements onListenerLister or a class that holds the callback method
     */
    public void setOnDataReceivedListener(BluetoothEventListener listener){
        // Listeners are appended, never replaced. Registering the same listener twice delivers
        // each event twice.
        listeners.add(listener);
    }

    public boolean enableBluetooth(){
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        context.startActivity(enableBtIntent);
        return true;
    }

    // REQUEST BLUETOOTH AND LOCATION PERMISSIONS
    public static void EnablePermission(Context context) {

        // Runtime permissions exist only from API 23. Below that, this method does nothing.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            List<String> permissionsToRequest = new ArrayList<>();

            if(context.checkSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) permissionsToRequest.add(Manifest.permission.BLUETOOTH);
            else Log.d(TAG, "Permission Granted " + Manifest.permission.BLUETOOTH);

            if(context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) permissionsToRequest.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            else Log.d(TAG, "Permission Granted " + Manifest.permission.ACCESS_COARSE_LOCATION);

            if(context.checkSelfPermission(Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) permissionsToRequest.add(Manifest.permission.BLUETOOTH_ADMIN);
            else Log.d(TAG, "Permission Granted " + Manifest.permission.BLUETOOTH_ADMIN);

            if(context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) permissionsToRequest.add(Manifest.permission.ACCESS_FINE_LOCATION);
            else Log.d(TAG, "Permission Granted " + Manifest.permission.ACCESS_FINE_LOCATION);

            // Background location exists only from API 29 (Q), so it is checked there alone. From
            // API 30 (R) a request that bundles it with foreground location is ignored, so there it
            // is asked only once foreground location is granted.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                boolean foregroundAsked = permissionsToRequest.contains(Manifest.permission.ACCESS_COARSE_LOCATION) || permissionsToRequest.contains(Manifest.permission.ACCESS_FINE_LOCATION);
                if (context.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || !foregroundAsked)
                        permissionsToRequest.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                }
                else Log.d(TAG, "Permission Granted " + Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            }
            if(permissionsToRequest.size() == 0)
                Log.d(TAG,"No permissions to request ");
            else ((Activity)context).requestPermissions(permissionsToRequest.toArray(new String[permissionsToRequest.size()]), 1414);
        }
    }

    public void enableBluetooth(boolean status) {

        if(!status && bluetoothAdapter.isEnabled()){
            // Turning off happens directly through the adapter, with no user prompt.
            bluetoothAdapter.disable();

        }else if(status && !bluetoothAdapter.isEnabled()) {
            // Note: this will open a popup to let the user ask for permission to enable bluetooth
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Turning on only opens the system prompt. The adapter is still off when this returns.
            context.startActivity(enableBtIntent);
        }
    }

    protected boolean areLocationPermissionsGranted() {
        // Below API 23 permissions are granted at install time, so nothing needs checking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        // Both fine and coarse location must be granted. Fine is checked first, so only its
        // absence is logged when both are missing.
        if(context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "ACCESS_FINE_LOCATION not granted");
            return false;
        }
        else if(context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "ACCESS_COARSE_LOCATION not granted");
            return false;
        }

        return true;
    }

    public boolean isBluetoothEnabled(){
        return bluetoothAdapter.isEnabled();
    }

    public abstract void subscribe(BluetoothHelperService service);

    public abstract void subscribe(BluetoothHelperCharacteristic characteristic);

    public abstract void writeCharacteristic(BluetoothHelperCharacteristic characteristic, byte[] data);

    public abstract void readCharacteristic(BluetoothHelperCharacteristic characteristic);

    public abstract void setTxCharacteristic(BluetoothHelperCharacteristic characteristic);

    public abstract void setRxCharacteristic(BluetoothHelperCharacteristic characteristic);

    public void writeCharacteristic(BluetoothHelperCharacteristic characteristic, String data){
        writeCharacteristic(characteristic, data.getBytes());
    }

    public abstract List<BluetoothHelperService> getGattServices();

    public abstract List<BluetoothDeviceAddress> getPairedDevicesList();

    /**
     * len must not exceed a.length. Each byte becomes two lowercase hex digits plus a space, so
     * {0x0A, (byte)0xFF} with len 2 gives "0a ff ", trailing space included.
     */
    public static String byteArrayToHex(byte[] a, int len){
        StringBuilder sb = new StringBuilder(a.length * 2);
        for(int i=0; i<len; ++i){
            byte b = a[i];
            sb.append(String.format("%02x ", b));
        }
        return sb.toString();
    }

}
