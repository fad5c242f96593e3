/*
 * Connects to a Bluetooth Low Energy peripheral and keeps its state in fields shared with the base
 * helper, such as connected, isConnecting, devicePaired and bt_device. scanNearbyDevices runs an 8
 * second low-latency scan that fills bleDevices, and searchForDevice then matches that list
 * against deviceName or deviceAddress. connect opens GATT with a 10 second timeout that retries
 * once. After services are discovered, the callback requests a 512-byte MTU. It then either
 * subscribes the services queued through subscribe, or binds serial-style tx and rx
 * characteristics, chosen by default or set by the caller. Incoming notifications become
 * characteristic-changed events, or go to the transceiver when a stream manager exists.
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
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.norretro.bluetoothunityapi.ble.BluetoothHelperCharacteristic;
import com.norretro.bluetoothunityapi.ble.BluetoothHelperService;
import com.norretro.bluetoothunityapi.transceiver.CharacteristicTransceiver;
import com.norretro.bluetoothunityapi.transceiver.ITransceiver;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class BLEBluetoothHelper extends BluetoothHelper {

    /**
     * These services are tried in this order when no custom tx or rx characteristic is set. PORT
     * and DF_ROBOT use their first characteristic for both directions. The ADA service has
     * separate in and out characteristics.
     */
    private final UUID PORT_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private final UUID ADA_DATA_OUT_CHAR = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    private final UUID ADA_DATA_IN_CHAR = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    private final UUID ADA_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * This descriptor is written with the indication or notification value after
     * setCharacteristicNotification, so the peripheral starts sending.
     */
    private final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private final UUID DF_ROBOT_SERVICE_UUID = UUID.fromString("0000dfb0-0000-1000-8000-00805f9b34fb");

    /**
     * These are set through setTxCharacteristic and setRxCharacteristic. If either is non-null,
     * startSubscription skips the services queued by subscribe and resolves these instead.
     */
    private BluetoothHelperCharacteristic cTxCharacteristic;
    private BluetoothHelperCharacteristic cRxCharacteristic;

    /**
     * Holds every service and characteristic the peripheral reported. It is rebuilt at each
     * discovery, returned by getGattServices and cleared on disconnect or on a dropped connection.
     */
    private List<BluetoothHelperService> peripheralServices;
    /**
     * Services requested through subscribe before connecting. They are consumed after discovery
     * and cleared once the pending queue drains.
     */
    private LinkedList<BluetoothHelperService> services;
    /**
     * Named devices seen while scanning, one entry per device; searchForDevice matches against it.
     */
    private LinkedList<BluetoothDevice> bleDevices;
    /**
     * Characteristics still waiting for their descriptor write. Only one is written at a time, and
     * the next one waits for onDescriptorWrite.
     */
    private LinkedList<BluetoothGattCharacteristic> pendingCharacteristics;

    /**
     * Set by connect and again in onServicesDiscovered; later reads, writes and subscriptions go
     * through it.
     */
    private BluetoothGatt gatt;

    private CharacteristicTransceiver transceiver;

    /**
     * Connection attempts left. connect sets it to 2 only when no attempt is pending, and
     * connectionRunnable decrements it.
     */
    private int retries;

    /**
     * These are resolved after connection for the serial path. tx and rx may be the same object
     * when one characteristic carries both directions.
     */
    private BluetoothGattCharacteristic txCharacteristic;
    private BluetoothGattCharacteristic rxCharacteristic;

    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            processResult(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            Log.d(TAG, "found device [" + results.size() + "]");
            for (ScanResult result : results) {
                processResult(result);
            }
        }

        // Unnamed devices are dropped, so entries in bleDevices have a name when searchForDevice
        // calls equals on it.
        private void processResult(ScanResult result) {
            BluetoothDevice device = result.getDevice();
            Log.d(TAG, "found device [" + device.getName() + "]");
            if (device.getName() == null)
                return;
            // Single and batch results can repeat a device; the contains check keeps it listed
            // once.
            if (!bleDevices.contains(device)) {
                bleDevices.add(device);
            }
        }
    };

    /**
     * With no custom characteristics, the first service found among PORT, ADA and DF_ROBOT is
     * used. Otherwise each custom characteristic is resolved through its own service, and missing
     * ones are reported through the not-found events. The connected event fires even when nothing
     * matched. Any exception disconnects and closes the GATT and reports failure.
     */
    private void subscribeToSerialServices(BluetoothGatt gatt) {
        try {
            BluetoothGattService service = null;
            if (cRxCharacteristic == null && cTxCharacteristic == null) {
                if ((service = gatt.getService(PORT_UUID)) != null) {
                    // get(0) on a service with no characteristics throws, which ends in the catch
                    // and fails the connection.
                    txCharacteristic = service.getCharacteristics().get(0);
                    rxCharacteristic = txCharacteristic;
                    // For PORT and DF_ROBOT only local notification is enabled; no descriptor is
                    // written.
                    gatt.setCharacteristicNotification(rxCharacteristic, true);

                } else {
                    if ((service = gatt.getService(ADA_SERVICE_UUID)) != null) {
                        // For ADA the in-characteristic also gets its descriptor written; rx stays
                        // null if that characteristic is absent.
                        rxCharacteristic = subscribeNotifyIndicateCharacteristic(gatt, service, ADA_DATA_IN_CHAR);
                        txCharacteristic = service.getCharacteristic(ADA_DATA_OUT_CHAR);

                    } else {
                        if ((service = gatt.getService(DF_ROBOT_SERVICE_UUID)) != null) {
                            txCharacteristic = service.getCharacteristics().get(0);
                            rxCharacteristic = txCharacteristic;
                            gatt.setCharacteristicNotification(rxCharacteristic, true);

                        } else {
                            Log.d(TAG, "Not subscribing");
                        }
                    }
                }
            } else {
                if (cTxCharacteristic != null) {
                    // Custom names may be 4-character short forms or full UUID strings;
                    // GetUUIDFromString accepts both.
                    service = gatt.getService(GetUUIDFromString(cTxCharacteristic.getService()));
                    if (service != null) {
                        txCharacteristic =
                                service.getCharacteristic(GetUUIDFromString(cTxCharacteristic.getName()));
                        if (txCharacteristic == null)
                            invokeOnCharacteristicNotFound(cTxCharacteristic.getService(), cTxCharacteristic.getName());
                    } else {
                        invokeOnServiceNotFound(cTxCharacteristic.getService());
                    }
                }
                if (cRxCharacteristic != null) {
                    service = gatt.getService(GetUUIDFromString(cRxCharacteristic.getService()));
                    if (service != null) {
                        rxCharacteristic = subscribeNotifyIndicateCharacteristic(gatt, service, GetUUIDFromString(cRxCharacteristic.getName()));
                    } else {
                        invokeOnServiceNotFound(cRxCharacteristic.getService());
                    }
                }
            }
            invokeOnConnected();
        } catch (Exception ex) {
            Log.d(TAG, ex.getMessage());
            gatt.disconnect();
            gatt.close();
            invokeOnConnectionFailed();
        }
    }

    /**
     * Enables local notification on c and writes its descriptor, preferring indication when both
     * indicate and notify are supported. When c is absent it reports the missing characteristic
     * and returns null. Nothing is written when the descriptor is missing or neither property is
     * set.
     */
    private BluetoothGattCharacteristic subscribeNotifyIndicateCharacteristic(BluetoothGatt gatt, BluetoothGattService s, UUID c) {
        BluetoothGattCharacteristic characteristic = s.getCharacteristic(c);
        if (characteristic == null) {
            invokeOnCharacteristicNotFound(s.getUuid().toString(), c.toString());
            return null;
        }
        gatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor config = characteristic.getDescriptor(CCCD_UUID);
        if (config != null) {
            int properties = characteristic.getProperties();
            if ((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                config.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                gatt.writeDescriptor(config);

            } else if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(config);
            }
        }


        return characteristic;
    }

    /**
     * First queues the characteristics of every selected service, then starts the one-at-a-time
     * subscription chain. A failure in either step disconnects, closes and reports failure.
     */
    private void subscribeToSelectedServices(BluetoothGatt gatt) {
        try {
            for (BluetoothHelperService srvc : services) {

                subscribeBleService(srvc);


            }
            subscribeSingleCharacteristics(gatt);

        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d(TAG, ex.getMessage());
            gatt.disconnect();
            gatt.close();
            invokeOnConnectionFailed();

        }
    }

    /**
     * Resolves srvc against the gatt field and appends each characteristic found to
     * pendingCharacteristics. An unknown service or characteristic is reported and skipped, so one
     * bad entry does not stop the rest.
     */
    private void subscribeBleService(BluetoothHelperService srvc) {
        Log.d(TAG,"Service Name : "+srvc.getName());
        BluetoothGattService service = gatt.getService(GetUUIDFromString(srvc.getName()));
        if (service == null) {
            invokeOnServiceNotFound(srvc.getName());
            return;
        }
        for (BluetoothHelperCharacteristic characteristic : srvc.getCharacteristics()) {
            Log.d(TAG, characteristic.getName());
            BluetoothGattCharacteristic gattCharacteristic = service.getCharacteristic(GetUUIDFromString(characteristic.getName()));
            if (gattCharacteristic == null) {
                invokeOnCharacteristicNotFound(characteristic.getService(), characteristic.getName());
                Log.d(TAG,"testing characteristic is null");
                continue;
            }
            Log.d(TAG, "Adding " + characteristic.getName());
            pendingCharacteristics.add(gattCharacteristic);
        }
    }

    // Subscribes to pending characteristics one at a time; onDescriptorWrite continues with the next one.
    private void subscribeSingleCharacteristics(BluetoothGatt gatt) {
        // An empty queue ends the chain: the selected services are cleared, and the connected
        // event fires only while connected is false.
        if (pendingCharacteristics.size() == 0) {
            Log.d(TAG, "Done subscribing ... " + connected);
            services.clear();
            if (!connected) {

                invokeOnConnected();
            }
        } else {

            Log.d(TAG, "Subscribing...");

            // poll removes the head, so each queued characteristic is handled once.
            BluetoothGattCharacteristic characteristic = pendingCharacteristics.poll();
            Log.d(TAG, "Subscribing to : " + characteristic.getUuid().toString());
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            gatt.setCharacteristicNotification(characteristic, true);

            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCCD_UUID);
            if (descriptor != null) {
                Log.d(TAG, "descr uuid : " + descriptor.getUuid().toString());
                int properties = characteristic.getProperties();
                if ((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                    // The chain pauses here until onDescriptorWrite calls this method again for
                    // the next entry.
                    gatt.writeDescriptor(descriptor);
                    Log.d(TAG, "indication : " + descriptor.getUuid().toString());
                } else if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(descriptor);
                    Log.d(TAG, "notification : " + descriptor.getUuid().toString());
                } else {
                    // No descriptor write means no callback will come, so recursion moves straight
                    // to the next entry.
                    subscribeSingleCharacteristics(gatt);
                }
            } else {
                subscribeSingleCharacteristics(gatt);
            }

        }
    }

    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.d(TAG, "onConnectionStateChange " + status);
            // Any non-success status closes the GATT and reports failure, whatever newState is.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "onConnectionStateChange failed");
                gatt.close();
                invokeOnConnectionFailed();
            } else {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    Log.d(TAG, "Discovering services " + gatt.getServices().size());
                    try {
                        // This blocks the callback thread for half a second before checking
                        // services.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        Log.e(TAG, e.getMessage());
                    }
                    // When services are already cached, or discoverServices cannot start,
                    // onServicesDiscovered is called directly. The status passed is GATT_SUCCESS
                    // on this branch, so subscription goes ahead on whatever services gatt holds.
                    if (gatt.getServices().size() != 0 || !gatt.discoverServices()) {
                        onServicesDiscovered(gatt, status);
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED && (connected || isConnecting)) {
                    gatt.close();
                    peripheralServices.clear();
                    invokeOnConnectionFailed();
                } else if (newState == BluetoothProfile.STATE_CONNECTING) {
                    Log.d(TAG, "Connecting");
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // The gatt is stored here because this method is also called directly from
            // onConnectionStateChange.
            BLEBluetoothHelper.this.gatt = gatt;
            Log.d(TAG, "onServicesDiscovered");
            // Clearing first keeps repeated discoveries from duplicating entries.
            peripheralServices.clear();
            for (BluetoothGattService service : gatt.getServices()) {
                Log.d(TAG, service.getUuid().toString());
                BluetoothHelperService s = new BluetoothHelperService(service.getUuid().toString());
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    s.addCharacteristic(new BluetoothHelperCharacteristic(characteristic.getUuid().toString()));
                }
                peripheralServices.add(s);
            }
            Log.d(TAG, "Services Count " + services.size());
            Log.d(TAG, "Total Services Count " + peripheralServices.size());
            if (status == BluetoothGatt.GATT_SUCCESS) {
                try {
                    // The MTU result arrives in onMtuChanged. Subscription starts after a fixed
                    // 500 ms wait, not after that callback.
                    gatt.requestMtu(512);
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
                startSubscription(gatt);

            } else {
                Log.d(TAG, "onServicesDiscovered failed");
                gatt.disconnect();
                gatt.close();
                invokeOnConnectionFailed();
            }
        }


        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Without a stream manager, each notification becomes a characteristic-changed event
            // naming its service and characteristic UUIDs. With one, the raw bytes go to the
            // transceiver.
            if (streamManager == null) {
                BluetoothHelperCharacteristic charac = new BluetoothHelperCharacteristic();
                charac.setService(characteristic.getService().getUuid().toString());
                charac.setName(characteristic.getUuid().toString());
                invokeOnCharacteristicChanged(characteristic.getValue(), charac);
            }else {
                if(transceiver != null){
                    transceiver.InvokeMessageReceived(characteristic.getValue());
                }
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            // Only a failed MTU change is acted on; the granted size is not recorded.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "onMtuChanged failed");
                gatt.disconnect();
                gatt.close();
                invokeOnConnectionFailed();
            }
        }

        private void startSubscription(BluetoothGatt gatt) {
            Log.d(TAG, "Ready to subscribe");
            // Selected services are used only when some were queued and neither custom
            // characteristic is set. Every other case takes the serial path.
            if (services.size() != 0 && cTxCharacteristic == null && cRxCharacteristic == null) {
                subscribeToSelectedServices(gatt);
            } else {
                subscribeToSerialServices(gatt);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Read results reuse the characteristic-changed event, so reads and notifications look
            // alike to callers; status is not checked.
            BluetoothHelperCharacteristic charac = new BluetoothHelperCharacteristic();
            charac.setService(characteristic.getService().getUuid().toString());
            charac.setName(characteristic.getUuid().toString());
            invokeOnCharacteristicChanged(characteristic.getValue(), charac);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Every descriptor write advances the pending queue, including those from
            // subscribeNotifyIndicateCharacteristic. On the serial path the queue is usually
            // empty, so only the done branch runs.
            super.onDescriptorWrite(gatt, descriptor, status);
            Log.d(TAG, "Subscription Completed "+status);
            subscribeSingleCharacteristics(gatt);
        }
    };

    BLEBluetoothHelper(Context context, String deviceName) {
        super(context, deviceName);
    }

    @Override
    protected void BTinit() {
        super.BTinit();
        // These collections exist only once BTinit has run, and the scan, connect and subscribe
        // paths all use them.
        peripheralServices = new ArrayList<>();
        bleDevices = new LinkedList<>();
        services = new LinkedList<>();
        transceiver = new CharacteristicTransceiver(this);
        pendingCharacteristics = new LinkedList<>();
    }

    @Override
    public boolean scanNearbyDevices() {

        // Returns false rather than starting a second scan while one is running.
        if (isScanning) {
            return false;
        }
        if (!bluetoothAdapter.isEnabled()) {
            throw new BlueToothNotEnabledException();
        }
        isScanning = true;
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        // A null filter list reports all advertisers; filtering by name happens in processResult.
        bluetoothAdapter.getBluetoothLeScanner().startScan(null, settings, scanCallback);
        nearbyDevices.clear();

        // new Handler() binds to the calling thread's Looper, so this method needs a thread that
        // has one. After 8 s, scanningRunnable stops the scan.
        Handler stopHandler = new Handler();
        stopHandler.postDelayed(scanningRunnable, 8000L);


        return true;
    }

    private Runnable scanningRunnable = new Runnable() {
        @Override
        public void run() {
            isScanning = false;
            bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
            bluetoothAdapter.getBluetoothLeScanner().flushPendingScanResults(scanCallback);
            Log.d(TAG, "found " + bleDevices.size() + " devices");
            // Each scanned device becomes a name and address pair in nearbyDevices, which was
            // cleared when the scan started.
            for (BluetoothDevice device : bleDevices) {
                BluetoothDeviceAddress deviceAddress = new BluetoothDeviceAddress(device.getName(), device.getAddress());
                nearbyDevices.add(deviceAddress);
            }
            // The result is not used; the call comes before listeners are told the scan ended.
            isDevicePaired();
            invokeOnScanEnded();


        }


    };


    @Override
    public List<BluetoothDeviceAddress> getPairedDevicesList() {
        // No paired-device list is offered for this transport; callers get
        // MethodNotSupportedException.
        throw new MethodNotSupportedException();
    }

    @Override
    protected void searchForDevice() {

        // The state is reset first, so a search that finds nothing leaves devicePaired false and
        // device null.
        devicePaired = false;
        device = null;
        if (deviceName == null && deviceAddress == null) {
            return;
        }


        if (bluetoothAdapter == null) {
            return;
        }
        for (BluetoothDevice btDevice : bleDevices) {
            // A configured name takes precedence over the address, and the first match wins.
            if (deviceName != null) {
                if (btDevice.getName().equals(deviceName)) {
                    bt_device = btDevice;
                    devicePaired = true;
                    break;
                }
            } else {
                if (btDevice.getAddress().equals(deviceAddress)) {
                    bt_device = btDevice;
                    devicePaired = true;
                    break;
                }
            }
        }
        if (devicePaired) {
            device = new BluetoothDeviceAddress(bt_device.getName(), bt_device.getAddress());
        }
    }

    @Override
    public void connect() {
        // connectionRunnable can call this again. isConnecting is then still true, so retries
        // keeps its decremented value instead of going back to 2.
        if (connected) {
            return;
        }
        // A call while an attempt is pending is ignored once retries is used up.
        if (isConnecting && retries <= 0) {
            return;
        }
        if (!isConnecting) {
            retries = 2;
        }

        if (!bluetoothAdapter.isEnabled()) {
            throw new BlueToothNotEnabledException();
        }
        if (!devicePaired) {
            throw new BlueToothNotReadyException();
        }
        connected = false;

        Log.d(TAG, "Connecting");

        isConnecting = true;

        // Before API 23 the transport cannot be chosen. From 23 on, LE is forced so a dual-mode
        // device is opened over BLE.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            gatt = bt_device.connectGatt(context, false, gattCallback);
        else
            gatt = bt_device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);

        // Each call schedules its own 10 s timeout on the calling thread's Looper.
        Handler stopHandler = new Handler();
        stopHandler.postDelayed(connectionRunnable, 10000L);

    }

    // Connection timeout: retries the connection, then reports failure.
    private Runnable connectionRunnable = new Runnable() {
        @Override
        public void run() {
            // The timeout does nothing once isConnecting is false. A retry that throws ends the
            // attempt as failed, and the handler thread keeps running.
            if (!isConnecting) {
                return;
            }


            // Example: a fresh connect sets retries to 2. The first timeout makes it 1, closes the
            // GATT and calls connect, which keeps 1. The second timeout makes it 0, closes and
            // reports failure, so at most two attempts are made.
            retries--;
            if (retries > 0) {
                gatt.disconnect();
                gatt.close();
                try {
                    connect();
                } catch (Exception ex) {
                    invokeOnConnectionFailed();
                }
                return;
            }

            gatt.disconnect();
            gatt.close();

            invokeOnConnectionFailed();
        }
    };


    @Override
    public void disconnect() {
        // The target name and address are forgotten along with the connection.
        connected = false;
        peripheralServices.clear();
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
        device = null;
        bt_device = null;
        deviceName = null;
        deviceAddress = null;
    }


    @Override
    public ITransceiver getTransceiver() {
        return transceiver;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    /**
     * The serial tx characteristic resolved after connection. It is null before then, or when no
     * serial service or custom characteristic matched.
     */
    public BluetoothGattCharacteristic getTxCharacteristic() {
        return txCharacteristic;
    }


    @Override
    public void subscribe(BluetoothHelperService service) {
        // Before connection the service is queued, and an equal one already queued is ignored.
        // After connection it is resolved and its characteristics are subscribed at once.
        if (!connected) {
            if (services.contains(service)) {
                return;
            }
            services.add(service);
        } else {
            subscribeBleService(service);
            subscribeSingleCharacteristics(gatt);
        }
    }

    @Override
    public void subscribe(BluetoothHelperCharacteristic characteristic) {
        BluetoothHelperService s = new BluetoothHelperService(characteristic.getService());
        // If an equal service is already queued, the characteristic is added to that instance;
        // otherwise, before connection, the new service is queued.
        if (services.contains(s)) {
            s = services.get(services.indexOf(s));
        }
        s.addCharacteristic(characteristic);
        // Once connected, every characteristic s holds is queued and subscribed right away rather
        // than stored.
        if (connected) {
            subscribeBleService(s);
            subscribeSingleCharacteristics(gatt);
        } else if (!services.contains(s)) {
            services.add(s);
        }
    }

    @Override
    public void writeCharacteristic(BluetoothHelperCharacteristic characteristic, byte[] value) {
        // A single GATT write is issued and its outcome is not observed here. A missing service or
        // characteristic throws instead of returning.
        if (devicePaired && connected) {
            BluetoothGattService service = gatt.getService(GetUUIDFromString(characteristic.getService()));
            if (service == null) {
                throw new ServiceNotFoundException();
            }
            BluetoothGattCharacteristic gattCharacteristic = service.getCharacteristic(GetUUIDFromString(characteristic.getName()));
            if (gattCharacteristic == null) {
                throw new CharacteristicNotFoundException();
            }
            gattCharacteristic.setValue(value);
            gatt.writeCharacteristic(gattCharacteristic);

        } else {
            throw new BlueToothNotReadyException();
        }
    }

    @Override
    public void readCharacteristic(BluetoothHelperCharacteristic characteristic) {
        if (devicePaired && connected) {
            BluetoothGattService service = gatt.getService(GetUUIDFromString(characteristic.getService()));
            if (service == null) {
                throw new ServiceNotFoundException();
            }
            BluetoothGattCharacteristic gattCharacteristic = service.getCharacteristic(GetUUIDFromString(characteristic.getName()));
            if (gattCharacteristic == null) {
                throw new CharacteristicNotFoundException();
            }
            // The value arrives in onCharacteristicRead and is reported as a
            // characteristic-changed event.
            gatt.readCharacteristic(gattCharacteristic);

        } else {
            throw new BlueToothNotReadyException();
        }
    }

    // A 4-character name is a 16-bit UUID expanded with the Bluetooth base UUID.
    private static UUID GetUUIDFromString(String name) {
        // Example: "FFE0" becomes "ffe0", then "0000ffe0-0000-1000-8000-00805f9b34fb", which
        // equals PORT_UUID. Null gives null. Other strings go to UUID.fromString, which throws
        // IllegalArgumentException if they are malformed.
        if (name == null) {
            return null;
        }
        name = name.toLowerCase();
        if (name.length() == 4) {
            return UUID.fromString("0000" + name + "-0000-1000-8000-00805f9b34fb");
        } else {
            return UUID.fromString(name);
        }
    }

    @Override
    public void setTxCharacteristic(BluetoothHelperCharacteristic characteristic) {
        // Takes effect at the next subscription after service discovery, not on an open
        // connection.
        cTxCharacteristic = characteristic;
    }

    @Override
    public void setRxCharacteristic(BluetoothHelperCharacteristic characteristic) {
        cRxCharacteristic = characteristic;
    }

    @Override
    public List<BluetoothHelperService> getGattServices() {
        // Returns the live list, which discovery and disconnect clear and rebuild.
        return peripheralServices;
    }
}
