/*
 * Connects an Android app to a Bluetooth Low Energy peripheral. It scans for named devices, picks
 * one by name or address, opens a GATT connection, discovers the peripheral's services and
 * subscribes to characteristics, reporting each stage through the inherited invoke callbacks. Scan
 * hits collect in bleDevices; after eight seconds they are copied into the static sharedBleDevices
 * and into nearbyDevices, which searchForDevice later reads. After connect, control passes through
 * gattCallback: connection state, service discovery, an MTU request, then either a serial TX/RX
 * setup or a queue of selected characteristics subscribed one descriptor write at a time. A ten
 * second runnable retries a stalled attempt, and disconnect tears down the link and forgets the
 * chosen device.
 */
package com.norretro.bluetoothunityapi;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.norretro.bluetoothunityapi.ble.BluetoothHelperCharacteristic;
import com.norretro.bluetoothunityapi.ble.BluetoothHelperService;
import com.norretro.bluetoothunityapi.transceiver.CharacteristicTransceiver;
import com.norretro.bluetoothunityapi.transceiver.ITransceiver;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class BLEBluetoothHelper extends BluetoothHelper {
    /**
     * Set by connect and replaced by the handle passed to onServicesDiscovered. It is used by
     * subscribeBleService, the read and write calls and the retry runnable, and nulled by
     * disconnect and by the timeout runnable.
     */
    private BluetoothGatt gatt;

    /**
     * First of three fixed serial services that subscribeToSerialServices tries, in the order this
     * one, the ADA service, then the DF ROBOT service. Only the first service present on the
     * peripheral is used.
     */
    private final UUID PORT_UUID =  UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private final UUID PORT_UUID_CHAR = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");

    // ADA Board
    private final UUID ADA_DATA_OUT_CHAR = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    private final UUID ADA_DATA_IN_CHAR = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    private final UUID ADA_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * The standard Client Characteristic Configuration Descriptor, used for every board.
     */
    private final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // DF ROBOT
    private final UUID DF_ROBOT_SERVICE_UUID = UUID.fromString("0000dfb0-0000-1000-8000-00805f9b34fb");
    private final UUID DF_ROBOT_SERVICE_UUID_CHAR = UUID.fromString("0000dfb1-0000-1000-8000-00805f9b34fb");

    /**
     * Both are resolved in subscribeToSerialServices. Only rxCharacteristic gets notifications
     * enabled, while txCharacteristic is handed out by getTxCharacteristic for sending.
     */
    private BluetoothGattCharacteristic txCharacteristic;
    private BluetoothGattCharacteristic rxCharacteristic;

    /**
     * Services requested through subscribe while no link is up. startSubscription consumes them
     * after discovery, and they are cleared once the pending characteristic queue drains.
     */
    private LinkedList<BluetoothHelperService> services;
    /**
     * Copy of the peripheral's service and characteristic UUIDs, rebuilt on every discovery and
     * cleared on failure or disconnect. getGattServices returns this same list.
     */
    private List<BluetoothHelperService> peripheralServices;
    private LinkedList<ScanResultBluetoothDevice> bleDevices;

    /**
     * Static, so it is shared by every instance. It holds the snapshot of the last finished scan
     * or companion choice, and searchForDevice matches against it.
     */
    private static final LinkedList<ScanResultBluetoothDevice> sharedBleDevices = new LinkedList<>();


    /**
     * FIFO of characteristics still waiting for their CCCD write. subscribeSingleCharacteristics
     * takes the next one only after onDescriptorWrite reports the previous write, so writes go out
     * one at a time.
     */
    private LinkedList<BluetoothGattCharacteristic> pendingCharacteristics;

    /**
     * Custom TX/RX targets set through setTxCharacteristic and setRxCharacteristic. If either is
     * non-null, startSubscription takes the serial path and looks these up instead of the fixed
     * board UUIDs.
     */
    private BluetoothHelperCharacteristic cTxCharacteristic;
    private BluetoothHelperCharacteristic cRxCharacteristic;


    /**
     * Guards against starting discovery twice when STATE_CONNECTED is reported more than once. It
     * is cleared when discovery finishes, when a CONNECTING state arrives, and at each connect
     * call.
     */
    private  boolean discoveringServices;
    private CharacteristicTransceiver transceiver;

    /**
     * Attempts left for the current connection. A fresh connect sets 2 and each timeout subtracts
     * one: after the first timeout it is 1, so connect runs again; after the second it is 0, so
     * the attempt fails. That gives two tries in all.
     */
    private int retries;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            processResult(result);
        }

        // Builds one list entry per device, keyed through ScanResultBluetoothDevice equality, and
        // merges repeat sightings of the same device.
        private void processResult(ScanResult result) {
            Log.d(TAG,"found device ...");
            BluetoothDevice device = result.getDevice();
            ScanResultBluetoothDevice bleScanResult = new ScanResultBluetoothDevice(device,result.getRssi());
            Log.d(TAG,"found device [" + device.getName() + "]["+device.getAddress()+"]");
            // Nameless devices are dropped here, and OnDeviceChosen does the same. That keeps
            // getName non-null for the string compare in searchForDevice.
            if (device.getName() == null) // don't take the devices that doesn't have names
                return;

            int positionIndex = bleDevices.indexOf(bleScanResult);
            if (positionIndex == -1)
                bleDevices.add(bleScanResult);
            else // average the rssi with the previous reading
            {
                // Repeat sightings keep a running mean that weighs the newest reading half. For
                // example, a stored -60 and a new -71 give -131/2, which is -65 with Java integer
                // division.
                bleDevices.get(positionIndex).setRssi((result.getRssi() + bleDevices.get(positionIndex).getRssi()) / 2);
            }

        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            Log.d(TAG,"onConnectionStateChange " + status);
            // Any failed status closes the link and reports failure, whatever newState says.
            if (status != BluetoothGatt.GATT_SUCCESS)
            {
                Log.d(TAG,"onConnectionStateChange failed");
                gatt.disconnect();
                gatt.close();
                invokeOnConnectionFailed();
                return;
            }

            if (newState == BluetoothProfile.STATE_CONNECTED && !discoveringServices) {
                discoveringServices = true;
                // Asks for a high-priority connection interval before discovery so the later GATT
                // exchanges run faster.
                gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                Log.d(TAG,"Discovering services " + gatt.getServices().size());
                try {
                    // Pauses half a second on the GATT callback thread before checking for cached
                    // services.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    Log.e(TAG,"Error",e);
                }
                // If the stack already holds services for this device, discovery is skipped and
                // the handler is called directly with the current status.
                if (gatt.getServices().size() != 0)
                    onServicesDiscovered (gatt,status);
                else if (!gatt.discoverServices()) {
                    Log.w(TAG,"Unable to discover services");
                    gatt.disconnect();
                    gatt.close();
                    invokeOnConnectionFailed();
                } else {
                    Log.d(TAG,"Discovering services started");
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED && (connected || isConnecting)) {
                gatt.disconnect();
                gatt.close();
                peripheralServices.clear();
                invokeOnConnectionFailed();
            }
            else if (newState == BluetoothProfile.STATE_CONNECTING)
            {
                Log.d(TAG,"Connecting");
                // A new connecting phase re-arms discovery so the next STATE_CONNECTED starts it
                // again.
                discoveringServices = false;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            discoveringServices = false;
            // Stores the callback's handle, because discovery may be reached on a gatt object
            // other than the one connect saved.
            BLEBluetoothHelper.this.gatt = gatt;
            Log.d(TAG,"onServicesDiscovered");

            peripheralServices.clear();
            // no services found, disconnect
            if (gatt.getServices().size() == 0)
            {
                Log.w(TAG,"no services discovered, disconnecting");

                // Clears Android's cached service table, so that the next attempt rediscovers from
                // the peripheral instead of reusing the empty result.
                if(!refreshDeviceCache(gatt))
                {
                    Log.w(TAG,"failed to refresh cache");
                }
                gatt.disconnect();
                gatt.close();
                peripheralServices.clear();
                invokeOnConnectionFailed();
                return;
            }

            // Records every service with its characteristics as UUID strings. This runs before the
            // status check, so the list is filled even when discovery reported failure.
            for (BluetoothGattService service : gatt.getServices()) {
                Log.d(TAG,service.getUuid().toString());
                BluetoothHelperService helperService = new BluetoothHelperService(service.getUuid().toString());

                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    helperService.addCharacteristic(new BluetoothHelperCharacteristic(characteristic.getUuid().toString()));

                }
                peripheralServices.add(helperService);
            }

            Log.d(TAG,"Services Count " + services.size());
            Log.d(TAG,"Total Services Count " + peripheralServices.size());
            if (status == BluetoothGatt.GATT_SUCCESS) {


                try {
                    // Asks for a 512-byte MTU and waits half a second. The outcome arrives in
                    // onMtuChanged, and a failure there closes the link even after subscription
                    // has begun.
                    gatt.requestMtu(512);
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }

                startSubscription(gatt);
            }
            else
            {
                Log.d(TAG,"onServicesDiscovered failed");
                gatt.disconnect();
                gatt.close();
                invokeOnConnectionFailed();
            }

        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // Without a stream manager, each notification is reported with its service and
            // characteristic UUID strings. With one, only the raw bytes go to the transceiver, and
            // nothing is reported if the transceiver is null.
            if (streamManager == null) {

                BluetoothHelperCharacteristic charac = new BluetoothHelperCharacteristic();
                charac.setService(characteristic.getService().getUuid().toString());

                charac.setName(characteristic.getUuid().toString());


                invokeOnCharacteristicChanged(characteristic.getValue(), charac);
            }
            else if(transceiver != null)
            {
                transceiver.InvokeMessageReceived(characteristic.getValue());
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            if (status != BluetoothGatt.GATT_SUCCESS)
            {
                Log.d(TAG,"onMtuChanged failed");
                gatt.disconnect();
                gatt.close();
                invokeOnConnectionFailed();
            }
            else
            {
                    Log.d(TAG,"MTU changed successfully");
            }
        }


        private void startSubscription(BluetoothGatt gatt)
        {
            Log.d(TAG,"Ready to subscribe");

            // The selected-services path runs only when services were queued and no custom TX or
            // RX is set. In every other case the serial path runs, including when nothing was
            // requested at all, where the fixed board UUIDs are tried.
            if ( services.size() != 0 && cTxCharacteristic == null && cRxCharacteristic == null )
                subscribeToSelectedServices(gatt);
            else
                subscribeToSerialServices(gatt);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Read results reuse the characteristic-changed callback, so a listener receives reads
            // and notifications the same way. The status is not checked.
            super.onCharacteristicRead(gatt, characteristic, status);
            Log.d(TAG,"Characteristic read");


            BluetoothHelperCharacteristic charac = new BluetoothHelperCharacteristic();
            charac.setService(characteristic.getService().getUuid().toString());
            charac.setName(characteristic.getUuid().toString());

            invokeOnCharacteristicChanged(characteristic.getValue(), charac);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Each finished CCCD write advances the pending queue, and the status is only logged.
            // The serial path's descriptor write also lands here; with an empty queue that reaches
            // the completion branch of subscribeSingleCharacteristics.
            super.onDescriptorWrite(gatt, descriptor, status);
            Log.d(TAG,"Subscription Completed " + status);
            subscribeSingleCharacteristics(gatt);
        }
    };

    private void subscribeToSerialServices(BluetoothGatt gatt)
    {
        try {
            // With no custom targets, the three known boards are probed in a fixed order and the
            // first match supplies TX and RX.
            if (cRxCharacteristic == null && cTxCharacteristic == null) {
                BluetoothGattService service;
                if ((service = gatt.getService(PORT_UUID)) != null) {
                    Log.d(TAG,"TX RX ["+PORT_UUID.toString()+"]");
                    // For the PORT and DF ROBOT boards, TX is the service's first characteristic
                    // while RX is found by UUID. An empty characteristic list throws here, and the
                    // catch below turns that into a connection failure.
                    txCharacteristic =  service.getCharacteristics().get(0);
                    rxCharacteristic = subscribeNotifyIndicateCharacteristic(gatt,service,PORT_UUID_CHAR);
                }
                else if ((service = gatt.getService(ADA_SERVICE_UUID)) != null) {
                    Log.d(TAG,"TX RX ["+ADA_SERVICE_UUID.toString()+"]");
                    rxCharacteristic = subscribeNotifyIndicateCharacteristic(gatt, service, ADA_DATA_IN_CHAR);
                    txCharacteristic = service.getCharacteristic(ADA_DATA_OUT_CHAR);
                }
                else if ((service = gatt.getService(DF_ROBOT_SERVICE_UUID)) != null) {
                    Log.d(TAG,"TX RX ["+DF_ROBOT_SERVICE_UUID.toString()+"]");
                    txCharacteristic = service.getCharacteristics().get(0);
                    rxCharacteristic = subscribeNotifyIndicateCharacteristic(gatt, service, DF_ROBOT_SERVICE_UUID_CHAR);
                }
                else
                {
                    Log.d(TAG,"Not subscribing");
                }
            }
            else
            {
                BluetoothGattService service;
                // Custom TX and RX are resolved independently. A missing service or characteristic
                // is reported through its own callback, but the connection is still reported
                // below.
                if (cTxCharacteristic != null)
                {
                    if ((service = gatt.getService(GetUUIDFromString(cTxCharacteristic.getService()))) != null)
                    {
                        txCharacteristic = service.getCharacteristic(GetUUIDFromString(cTxCharacteristic.getName()));
                        if (txCharacteristic == null)
                        {
                            invokeOnCharacteristicNotFound(cTxCharacteristic.getService(),cTxCharacteristic.getName());
                        }
                    }
                    else
                    {
                        invokeOnServiceNotFound(cTxCharacteristic.getService());
                    }
                }
                if (cRxCharacteristic != null)
                {
                    if ((service = gatt.getService(GetUUIDFromString(cRxCharacteristic.getService()))) != null)
                    {
                        rxCharacteristic = subscribeNotifyIndicateCharacteristic(gatt,service,GetUUIDFromString(cRxCharacteristic.getName()));
                    }
                    else
                    {
                        invokeOnServiceNotFound(cRxCharacteristic.getService());
                    }
                }
            }

            // Reached whether or not a board or custom characteristic was found, so connected does
            // not guarantee that TX or RX is non-null.
            invokeOnConnected();
        }
        catch (Exception ex)
        {
            Log.d(TAG,"Error",ex);
            gatt.disconnect();
            gatt.close();
            invokeOnConnectionFailed();

        }
    }

    // BluetoothGatt.refresh() is hidden, so it is called through reflection
    private boolean refreshDeviceCache(BluetoothGatt gatt){
        try {
            // getMethod throws NoSuchMethodException rather than returning null, and that lands in
            // the catch, which makes the method return false.
            Method refresh = gatt.getClass().getMethod("refresh");
            if(refresh != null) {
                return (Boolean) refresh.invoke(gatt);
            }
        }
        catch(Exception ex) {
            Log.e(TAG, "An exception occurred while refreshing device",ex);
        }
        return false;
    }

    /**
     * Returns the characteristic even if enabling local notifications failed, or null after
     * reporting it missing. When both properties are present, indication is preferred over
     * notification, and without a CCCD no descriptor write happens.
     */
    private BluetoothGattCharacteristic subscribeNotifyIndicateCharacteristic(BluetoothGatt gatt, BluetoothGattService service,UUID charUuid)
    {
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(charUuid);

        if (characteristic == null) {
            invokeOnCharacteristicNotFound(service.getUuid().toString(),charUuid.toString() );
            return null;
        }
        else
        {
            if (!gatt.setCharacteristicNotification(characteristic, true))
            {
                Log.d(TAG,"subscription failed for ["+charUuid.toString()+"]");

            }


            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCCD_UUID);
            if (descriptor!= null) {
                int propFlag = characteristic.getProperties();
                if ((propFlag & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                    gatt.writeDescriptor(descriptor);                }
                else if ((propFlag & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(descriptor);
                }
            }
        }

        return  characteristic;
    }

    /**
     * Queues every found characteristic of every requested service, then starts the one-at-a-time
     * subscription chain. Any exception ends the connection as failed.
     */
    private void subscribeToSelectedServices(BluetoothGatt gatt)
    {
        try {
            for (BluetoothHelperService srvc : services)
            {
                subscribeBleService(srvc);
            }
            subscribeSingleCharacteristics(gatt);
        }
        catch (Exception ex)
        {
            Log.d(TAG,"Error",ex);
            gatt.disconnect();
            gatt.close();
            invokeOnConnectionFailed();
        }

    }

    /**
     * Uses the gatt field rather than a parameter, so it needs a live handle. Missing
     * characteristics are reported one by one, and a missing service is reported once.
     */
    private void subscribeBleService(BluetoothHelperService srvc)
    {
        Log.d(TAG,"Service Name : "+srvc.getName());
        BluetoothGattService service = gatt.getService(GetUUIDFromString(srvc.getName()));
        if (service != null)
        {
            for (BluetoothHelperCharacteristic characteristic: srvc.getCharacteristics())
            {
                Log.d(TAG,characteristic.getName());
                BluetoothGattCharacteristic gattCharacteristic;
                gattCharacteristic = service.getCharacteristic(GetUUIDFromString(characteristic.getName()));
                if (gattCharacteristic == null)
                {
                    Log.d(TAG,"characteristic is null");
                    invokeOnCharacteristicNotFound(characteristic.getService(),characteristic.getName());
                }
                else
                {
                    Log.d(TAG,"Adding " + characteristic.getName());
                    pendingCharacteristics.add(gattCharacteristic);
                }

            }
        }
        else
        {
            Log.d(TAG,"service is null");
            invokeOnServiceNotFound(srvc.getName());
        }
    }

    /**
     * Subscribes one queued characteristic per call. When a CCCD write is issued, the chain waits
     * for onDescriptorWrite; otherwise it recurses straight to the next entry.
     */
    private void subscribeSingleCharacteristics(BluetoothGatt gatt)
    {
        // An empty queue means every subscription is done. The requested services are dropped and
        // connected is reported, which also happens after each later subscribe call on a live
        // link.
        if (pendingCharacteristics.size() == 0)
        {
            Log.d(TAG,"Done subscribing ... " + connected);
            services.clear();
            invokeOnConnected();
            return;
        }
        Log.d(TAG,"Subscribing...");
        BluetoothGattCharacteristic characteristic = pendingCharacteristics.poll();
        if (characteristic == null) {
            Log.w(TAG,"NO characteristic, should not reach here");
            return;
        }
        Log.d(TAG,"Subscribing to : "+ characteristic.getUuid().toString());
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        gatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCCD_UUID);
        if (descriptor != null)
        {
            Log.d(TAG,"descr uuid : "+ descriptor.getUuid().toString());
            int propFlag = characteristic.getProperties();

            if ((propFlag & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                gatt.writeDescriptor(descriptor);
                Log.d(TAG,"indication : "+ descriptor.getUuid().toString());
            }
            else if ((propFlag & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
                Log.d(TAG,"notification : "+ descriptor.getUuid().toString());
            }
            else
                subscribeSingleCharacteristics(gatt);
        }
        else
        {
            // A characteristic without a CCCD is skipped the same way, so the queue keeps
            // draining.
            subscribeSingleCharacteristics(gatt);
        }
    }

    BLEBluetoothHelper(Context context,String deviceName) {
        super(context, deviceName);
    }

    @Override
    protected void BTinit() {
        super.BTinit();
        peripheralServices = new ArrayList<>();
        bleDevices = new LinkedList<>();
        services = new LinkedList<>();
        transceiver = new CharacteristicTransceiver(this);

        pendingCharacteristics = new LinkedList<>();
    }

    @Override
    public boolean scanNearbyDevices()
    {
        // Returns false while a scan is running, and throws when the adapter is off.
        if (isScanning) {
            return false;
        }

        if(!bluetoothAdapter.isEnabled())
        {
            throw new BluetoothHelper.BlueToothNotEnabledException();
        }


        isScanning = true;
        Log.d(TAG,"Preparing scanning");

        // Without location permission, or with location off, the scan falls back to the companion
        // device chooser. Its result arrives in OnDeviceChosen. Below API 26 no chooser starts, so
        // no scan is running.
        if ( !areLocationPermissionsGranted() || isLocationServiceOff()) {
            // The result comes from startCompanionScanning, which is false below API 26, so
            // isScanning stays false there.
            isScanning = startCompanionScanning();
            return isScanning;
        }

        // Clears earlier results so each scan starts from nothing; the averaging in processResult
        // only merges sightings within this scan.
        bleDevices.clear();
        Log.d(TAG,"Start scanning");
        bluetoothAdapter.getBluetoothLeScanner().startScan(scanCallback);
        Log.d(TAG,"Scan started");
        // A Handler built with no argument binds to the calling thread's Looper, so
        // scanNearbyDevices must be called on a thread that has one.
        Handler handler = new Handler();
        // The scan runs for a fixed eight seconds before scanningRunnable stops it and publishes
        // the results.
        handler.postDelayed(scanningRunnable,8000);

        return true;
    }

    /**
     * Stops the scan and copies its results into the shared snapshot and into nearbyDevices. It
     * then re-runs the device lookup and reports that the scan ended.
     */
    private final Runnable scanningRunnable = new Runnable() {
        @Override
        public void run() {
            isScanning = false;
            Log.d(TAG,"Stopping scan");
            bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
            bluetoothAdapter.getBluetoothLeScanner().flushPendingScanResults(scanCallback);
            sharedBleDevices.clear();
            nearbyDevices.clear();
            sharedBleDevices.addAll(bleDevices);
            Log.d(TAG,"found " + sharedBleDevices.size() + " devices");
            for (ScanResultBluetoothDevice device:sharedBleDevices) {
                BluetoothDeviceAddress deviceAddress = new BluetoothDeviceAddress(device.getName(),device.getAddress(),device.getRssi());

                nearbyDevices.add(deviceAddress);
            }
            isDevicePaired();
            invokeOnScanEnded();
        }
    };

    @Override
    public List<BluetoothDeviceAddress> getPairedDevicesList() {
        // BLE has no bonded-device list here, so this always throws.
        throw new BluetoothHelper.MethodNotSupportedException();
    }

    @Override
    protected void searchForDevice() {
        // Clears the previous match first, so a failed lookup leaves devicePaired false.
        devicePaired = false;
        device = null;



        if (deviceName == null && deviceAddress == null)
            return;

        if (bluetoothAdapter == null) {
            return;
        }

        for(ScanResultBluetoothDevice btDevice : sharedBleDevices)
        {
            // When both a name and an address are set, only the name is compared. The first
            // matching entry in the shared snapshot wins.
            if (deviceName != null) {
                if (!btDevice.getName().equals(deviceName))
                    continue;
                bt_device = btDevice;
                devicePaired = true;
                break;
            }
            else
            {
                if(!btDevice.getAddress().equals(deviceAddress))
                    continue;
                bt_device = btDevice;
                devicePaired = true;
                break;
            }
        }
        if (devicePaired)
            device = new BluetoothDeviceAddress(bt_device.getName(),bt_device.getAddress(),bt_device.getRssi());
        return;
    }

    @Override
    public void connect()
    {
        if (connected)
            return;

        // Rejects calls while an attempt is flagged and no retries remain.
        if (isConnecting && retries <= 0) {
            return;
        }
        // A fresh attempt resets the retries to 2. A retry from connectionRunnable finds
        // isConnecting still set, so it keeps the decremented count.
        if (!isConnecting)
            retries = 2;

        if(!bluetoothAdapter.isEnabled())
        {
            throw new BluetoothHelper.BlueToothNotEnabledException();
        }
        if(!devicePaired)
        {
            throw new BluetoothHelper.BlueToothNotReadyException();
        }

        connected = false;
        Log.d(TAG,"Connecting " + retries);
        isConnecting = true;
        discoveringServices = false;
        // Below Android M, connectGatt has no transport parameter. From M on, the LE transport is
        // requested explicitly for dual-mode devices.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            gatt = bt_device.getBluetoothDevice().connectGatt(context, false, gattCallback);
        else
            gatt = bt_device.getBluetoothDevice().connectGatt(context, false, gattCallback,BluetoothDevice.TRANSPORT_LE);


        // Each attempt posts its own ten second timeout on the calling thread's Looper.
        Handler handler = new Handler();
        handler.postDelayed(connectionRunnable,10000);

    }

    private final Runnable connectionRunnable = new Runnable() {
        @Override
        public void run() {
            // A timeout does nothing once the connecting flag has been cleared.
            if (!isConnecting)
                return;

            // Close the stalled handle before retrying, so each attempt opens a fresh GATT client.
            retries--;
            try {
                gatt.disconnect();
                gatt.close();
                gatt = null;
                if (retries > 0) {
                    BLEBluetoothHelper.this.connect();
                }
                else
                {
                    invokeOnConnectionFailed();
                }
            }
            catch(Exception ex)
            {
                // A retry that throws, or a link that disconnect already dropped, ends the attempt.
                invokeOnConnectionFailed();
            }
        }
    };


    @Override
    public void disconnect()
    {
        // Besides closing the link, this clears the chosen device along with its name and address,
        // so searchForDevice returns early until new ones are set.
        connected = false;
        peripheralServices.clear();
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            Log.d(TAG,"Disconnected");
        }
        if (streamManager != null) {
            // Tells the stream manager's thread to stop.
            streamManager.setStopThread( true);
        }
        gatt = null;
        device = null;
        bt_device = null;
        deviceName = null;
        deviceAddress = null;
    }

    @Override
    public ITransceiver getTransceiver() {
        return transceiver;
    }

    public BluetoothGatt getGatt()
    {
        return gatt;
    }

    public BluetoothGattCharacteristic getTxCharacteristic()
    {
        return txCharacteristic;
    }

    @Override
    public void subscribe (BluetoothHelperService service)
    {
        // On a live link, the service is queued and the subscription chain started at once.
        // Otherwise it is kept, once per equal service, until discovery completes.
        if (connected && gatt!= null)
        {
            subscribeBleService(service);
            subscribeSingleCharacteristics(gatt);
        }
        else
        {
            if (services.contains(service))
                return;
            services.add(service);
        }
    }

    @Override
    public void subscribe(BluetoothHelperCharacteristic characteristic) {
        // Folds the characteristic into any queued service with the same service name, so one
        // service entry gathers several characteristics.
        BluetoothHelperService s = new BluetoothHelperService(characteristic.getService());
        if ( services.contains(s))
            s = services.get(services.indexOf(s));
        s.addCharacteristic(characteristic);
        if (connected && gatt!= null)
        {
            subscribeBleService(s);
            subscribeSingleCharacteristics(gatt);
        }
        else if (!services.contains(s))
        {
            services.add(s);
        }
    }
    @Override
    public void writeCharacteristic(BluetoothHelperCharacteristic characteristic, byte[] value)
    {
        // Throws when not connected or when the service or characteristic is missing. A write that
        // cannot start is only logged, and completion is not reported here.
        if (!connected)
            throw new BluetoothHelper.BlueToothNotConnectedException();

        BluetoothGattCharacteristic gattCharacteristic;
        BluetoothGattService gattService;
        gattService = gatt.getService(GetUUIDFromString(characteristic.getService()));
        if (gattService == null)
            throw new BluetoothHelper.ServiceNotFoundException();

        gattCharacteristic = gattService.getCharacteristic(GetUUIDFromString(characteristic.getName()));
        if (gattCharacteristic == null)
            throw new BluetoothHelper.CharacteristicNotFoundException();

        gattCharacteristic.setValue(value);
        if(!gatt.writeCharacteristic(gattCharacteristic))
        {
            Log.d(TAG,"Writing failed");
        }

    }
    @Override
    public void readCharacteristic(BluetoothHelperCharacteristic characteristic)
    {
        // Same checks as writeCharacteristic; the value arrives later through
        // onCharacteristicRead.
        if (!connected)
            throw new BluetoothHelper.BlueToothNotConnectedException();

        BluetoothGattCharacteristic gattCharacteristic;
        BluetoothGattService gattService;
        gattService = gatt.getService(GetUUIDFromString(characteristic.getService()));
        if (gattService == null)
            throw new BluetoothHelper.ServiceNotFoundException();

        gattCharacteristic = gattService.getCharacteristic(GetUUIDFromString(characteristic.getName()));
        if (gattCharacteristic == null)
            throw new BluetoothHelper.CharacteristicNotFoundException();

        Log.d(TAG,"Reading characteristic ["+characteristic.getName() +"]");

        if(!gatt.readCharacteristic(gattCharacteristic))
        {
            Log.d(TAG,"Reading failed");
        }
    }

    /**
     * A four-character name is treated as a short UUID and placed into the base UUID: "FFE1"
     * becomes "ffe1", then "0000ffe1-0000-1000-8000-00805f9b34fb". Other strings are parsed as
     * full UUIDs, and a malformed one makes UUID.fromString throw IllegalArgumentException.
     */
    private static UUID GetUUIDFromString(String name)
    {
        if (name == null)
            return null;

        name = name.toLowerCase();

        if (name.length() == 4)
            return UUID.fromString("0000"+ name +"-0000-1000-8000-00805f9b34fb");

        return UUID.fromString(name);
    }

    @Override
    public void setTxCharacteristic(BluetoothHelperCharacteristic characteristic) {
        // Only read in startSubscription, so it must be set before services are discovered to take
        // effect.
        cTxCharacteristic = characteristic;
    }

    @Override
    public void setRxCharacteristic(BluetoothHelperCharacteristic characteristic){
        cRxCharacteristic = characteristic;
    }

    @Override
    public List<BluetoothHelperService> getGattServices() {
        // Returns the live list, which is cleared and rebuilt by discovery and disconnect.
        return peripheralServices;
    }

    private boolean isLocationServiceOff() {
        // Below API 26, location is treated as on and never forces the companion chooser.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return false;

        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        boolean gps_enabled = false;
        boolean network_enabled = false;

        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            Log.d(TAG, "GPS Enabled [" + gps_enabled + "]");
        } catch (Exception ex) {
            Log.e(TAG, "error", ex);
        }

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            Log.d(TAG, "Network Enabled [" + network_enabled + "]");
        } catch (Exception ex) {
            Log.e(TAG, "error", ex);
        }

        // Location counts as off only when both the GPS and network providers are disabled. A
        // provider whose check throws counts as disabled.
        return !gps_enabled && !network_enabled;
    }

    private boolean startCompanionScanning() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return false;
        }
        Log.d(TAG,"Starting companion scanning in new activity");
        // Opens EmptyActivity with this helper's id, so the device picked there comes back through
        // OnDeviceChosen.
        Intent intent = new Intent(context, EmptyActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("BluetoothAPI", getId());
        context.startActivity(intent);
        return true;
    }

    @Override
    public void OnDeviceChosen(BluetoothDevice device) {
        // bleDevices is not cleared first, so entries from an earlier scan stay in the published
        // snapshot.
        isScanning = false;
        if(device!= null && device.getName() != null) {
            // A device picked in the chooser has no signal reading, so it is stored with an RSSI
            // of 0.
            ScanResultBluetoothDevice bleScanResult = new ScanResultBluetoothDevice(device, 0);
            Log.d(TAG, "got device [" + device.getName() + "][" + device.getAddress() + "]");
            bleDevices.add(bleScanResult);
        }
        sharedBleDevices.clear();
        nearbyDevices.clear();
        sharedBleDevices.addAll(bleDevices);
        Log.d(TAG, "found " + sharedBleDevices.size() + " devices");
        for (ScanResultBluetoothDevice bleDevice : sharedBleDevices) {
            BluetoothDeviceAddress deviceAddress = new BluetoothDeviceAddress(bleDevice.getName(), bleDevice.getAddress(), bleDevice.getRssi());

            nearbyDevices.add(deviceAddress);
        }
        isDevicePaired();
        invokeOnScanEnded();
    }
}
