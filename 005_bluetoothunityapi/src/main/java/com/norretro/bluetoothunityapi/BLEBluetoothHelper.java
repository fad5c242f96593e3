/*
 * Drives a Bluetooth LE link for the shared helper API: a timed scan collects named devices,
 * searchForDevice picks the target by name or address, and connect opens GATT with a timeout and
 * one retry. Setup then runs as a callback chain: connection, service discovery, a 512-byte MTU
 * request, then one of two paths. Services registered through subscribe get queued CCCD writes.
 * Otherwise one serial-style TX/RX pair is resolved, either from a known service or from
 * setTxCharacteristic/setRxCharacteristic. Incoming notifications go to
 * invokeOnCharacteristicChanged when services are registered and to the transceiver otherwise.
 * BTinit must run before scanning or subscribing, since it creates the lists these steps share.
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
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.norretro.bluetoothunityapi.ble.BluetoothHelperCharacteristic;
import com.norretro.bluetoothunityapi.ble.BluetoothHelperService;
import com.norretro.bluetoothunityapi.transceiver.CharacteristicTransceiver;
import com.norretro.bluetoothunityapi.transceiver.ITransceiver;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class BLEBluetoothHelper extends BluetoothHelper {

    /**
     * Assigned by connect and again in onServicesDiscovered; writes, reads and disconnect all go
     * through it, and disconnect skips it while it is still null.
     */
    private BluetoothGatt gatt;
    private CharacteristicTransceiver transceiver;

    /**
     * TX/RX characteristics resolved on the live GATT by subscribeToSerialServices; for the PORT
     * and DF robot services both point at the same characteristic, and either can stay null when a
     * configured one is not found.
     */
    private BluetoothGattCharacteristic txCharacteristic;
    private BluetoothGattCharacteristic rxCharacteristic;

    /**
     * User choices from setTxCharacteristic/setRxCharacteristic, held as service and
     * characteristic UUID strings; if either is set, onMtuChanged takes the serial path and
     * resolves them instead of the built-in service table.
     */
    private BluetoothHelperCharacteristic cTxCharacteristic;
    private BluetoothHelperCharacteristic cRxCharacteristic;

    BLEBluetoothHelper(Context context, String deviceName) {
        super(context, deviceName);
    }

    private final UUID PORT_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private final UUID ADA_DATA_OUT_CHAR = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    private final UUID ADA_DATA_IN_CHAR = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    private final UUID ADA_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private final UUID DF_ROBOT_SERVICE_UUID = UUID.fromString("0000dfb0-0000-1000-8000-00805f9b34fb");

    /**
     * Attempts left in the current connect cycle: connect sets it to 2 on a fresh attempt and each
     * 13 s timeout takes one off.
     */
    private int retries;
    private LinkedList<BluetoothDevice> bleDevices;
    private LinkedList<BluetoothHelperService> services;
    /**
     * FIFO of characteristics still waiting for their CCCD write; subscribeSingleCharacteristics
     * takes one per onDescriptorWrite, so each write starts only after the previous one has
     * reported back.
     */
    private LinkedList<BluetoothGattCharacteristic> pendingCharacteristics;

    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            // Every result, nameless ones included, is reported as a data event before filtering;
            // only named devices are kept, and contains drops repeats of the same device across
            // scan results.
            invokeDataReceivedEvent(new CharArrayWrapper("Found : *** " + device.getName()));
            if (device.getName() == null)
                return;

            if (!bleDevices.contains(device)) {
                bleDevices.add(device);
            }
        }
    };

    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Connection alone is not success: discovery starts here, and the chain through
            // onServicesDiscovered, onMtuChanged and the subscription step decides the outcome.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // The flags stay as they are: invokeOnConnected sets connected and clears
                // isConnecting once subscribing ends, and raises OnConnected only then.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED && (connected || isConnecting)) {
                // A drop counts as failure only while a link is up or being set up, so a
                // disconnect with both flags clear raises no event.
                gatt.close();
                invokeOnConnectionFailed();
            } else if (newState == BluetoothProfile.STATE_CONNECTING) {
                Log.d("test", "Connecting");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            // Keeps the field on the callback's GATT object, which the later subscription steps
            // and writeCharacteristic use.
            BLEBluetoothHelper.this.gatt = gatt;

            Log.d("test", "Services");

            for (BluetoothGattService bluetoothGattService : gatt.getServices())
                Log.d("test", bluetoothGattService.getUuid().toString());

            Log.d("test", "Services Count " + services.size());

            if (status == BluetoothGatt.GATT_SUCCESS) {
                gatt.requestMtu(512);
            } else {
                gatt.disconnect();
                invokeOnConnectionFailed();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Log.d("test", "CHANGED!! length : " + characteristic.getValue().length);
            // With registered services the value is reported with its service and characteristic
            // UUIDs so callers can tell sources apart; otherwise it is passed to the transceiver
            // as serial data.
            if (services.size() != 0) {
                BluetoothHelperCharacteristic charac = new BluetoothHelperCharacteristic();
                charac.setService(characteristic.getService().getUuid().toString());
                charac.setName(characteristic.getUuid().toString());
                invokeOnCharacteristicChanged(characteristic.getValue(),  charac);
            } else if (transceiver != null) {
                transceiver.InvokeMessageReceived(characteristic.getValue());
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            // The MTU status is ignored, so subscription proceeds whether or not 512 was granted.
            // Registered services take the queued path only while no custom TX/RX is set; any
            // custom choice, or no registered services, selects the serial path.
            if (services.size() != 0 && cTxCharacteristic == null && cRxCharacteristic == null) {
                subscribeToSelectedServices(gatt);
            } else {
                subscribeToSerialServices(gatt);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            // Results of readCharacteristic arrive here and reuse the change event, so callers see
            // reads and notifications through one channel.
            BluetoothHelperCharacteristic charac = new BluetoothHelperCharacteristic();
            charac.setService(characteristic.getService().getUuid().toString());
            charac.setName(characteristic.getUuid().toString());

            invokeOnCharacteristicChanged(characteristic.getValue(), charac);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            Log.d("test", "!!!!!!!!! Descriptor write " + status);
            // Each completed CCCD write starts the next queued subscription; with the queue empty
            // it reports the connection instead.
            subscribeSingleCharacteristics(gatt);
        }
    };

    /**
     * Without custom choices the built-in services are tried in a fixed order and the first match
     * wins: PORT_UUID, then ADA_SERVICE_UUID, then DF_ROBOT_SERVICE_UUID; finding none disconnects
     * and reports failure. With custom choices, a missing service or characteristic raises its
     * not-found event, but the connection still completes.
     */
    private void subscribeToSerialServices(BluetoothGatt gatt) {
        try {
            BluetoothGattService s = null;

            if (cRxCharacteristic == null && cTxCharacteristic == null) {
                if ((s = gatt.getService(PORT_UUID)) != null) {
                    // Index 0 serves both directions, and a service with no characteristics throws
                    // here into the catch below. Only local notification is enabled; no CCCD write
                    // follows for this service.
                    txCharacteristic = s.getCharacteristics().get(0);
                    rxCharacteristic = txCharacteristic;

                    gatt.setCharacteristicNotification(rxCharacteristic, true);
                } else if ((s = gatt.getService(ADA_SERVICE_UUID)) != null) {
                    // This is the only built-in service that gets a CCCD write, through
                    // subscribeNotifyIndicateCharacteristic.
                    rxCharacteristic = subscribeNotifyIndicateCharacteristic(gatt, s, ADA_DATA_IN_CHAR);
                    txCharacteristic = s.getCharacteristic(ADA_DATA_OUT_CHAR);
                } else if ((s = gatt.getService(DF_ROBOT_SERVICE_UUID)) != null) {
                    txCharacteristic = s.getCharacteristics().get(0);
                    rxCharacteristic = txCharacteristic;

                    gatt.setCharacteristicNotification(rxCharacteristic, true);
                } else {
                    gatt.disconnect();
                    invokeOnConnectionFailed();
                    return;
                }
            } else {
                if (cTxCharacteristic != null) {
                    // Strings go through GetUUIDFromString, so four-hex-digit short forms work; a
                    // malformed string throws and lands in the catch.
                    s = gatt.getService(GetUUIDFromString(cTxCharacteristic.getService()));
                    if ( s != null) {
                        txCharacteristic = s.getCharacteristic(GetUUIDFromString(cTxCharacteristic.getName()));

                        if (txCharacteristic == null)
                            invokeOnCharacteristicNotFound(cTxCharacteristic.getService(), cTxCharacteristic.getName());
                    } else
                        invokeOnServiceNotFound(cTxCharacteristic.getService());
                }

                if (cRxCharacteristic != null) {
                    s = gatt.getService(GetUUIDFromString(cRxCharacteristic.getService()));
                    if (s != null) {
                        rxCharacteristic = subscribeNotifyIndicateCharacteristic(gatt, s, GetUUIDFromString(cRxCharacteristic.getName()));
                    } else
                        invokeOnServiceNotFound(cRxCharacteristic.getService());
                }
            }

            // Reached even when a custom characteristic was not found; those cases are reported
            // only through the not-found events.
            invokeOnConnected();

        } catch (Exception ex) {
            // Any exception, such as an index error from an empty service or a bad UUID string,
            // tears the link down and reports failure.
            Log.d("test", ex.getMessage());
            gatt.disconnect();
            invokeOnConnectionFailed();
        }
    }

    /**
     * Turns on local notification and, when the characteristic has a CCCD, starts writing the
     * indication or notification value; indication wins when both properties are set. Returns null
     * after raising the not-found event when the characteristic is absent.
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
     * Collects every registered characteristic the device actually has into
     * pendingCharacteristics, then starts the one-at-a-time subscription; missing services or
     * characteristics raise events and are skipped rather than failing the connection.
     */
    private void subscribeToSelectedServices(BluetoothGatt gatt) {
        try {
            BluetoothGattService service = null;
            BluetoothGattCharacteristic characteristic = null;

            for (BluetoothHelperService srvc : services) {
                Log.d("test", "Service Name : " + srvc.getName());
                service = gatt.getService(GetUUIDFromString(srvc.getName()));
                if (service == null) {
                    invokeOnServiceNotFound(srvc.getName());
                    continue;
                }

                for (BluetoothHelperCharacteristic charact : srvc.getCharacteristics()) {
                    Log.d("test", charact.getName());
                    characteristic = service.getCharacteristic(GetUUIDFromString(charact.getName()));
                    if (characteristic == null) {
                        invokeOnCharacteristicNotFound(srvc.getName(), charact.getName());
                        Log.d("test", "testing characteristic is null");
                        continue;
                    }
                    Log.d("test", "Adding " + charact.getName());
                    pendingCharacteristics.add(characteristic);
                }
            }

            subscribeSingleCharacteristics(gatt);

        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d("test", ex.getMessage());
            gatt.disconnect();
            invokeOnConnectionFailed();
        }
    }

    private void subscribeSingleCharacteristics(BluetoothGatt gatt) {
        if (pendingCharacteristics.size() == 0) {
            invokeOnConnected();
            return;
        }

        // poll removes the head, so each characteristic is subscribed once, and the recursion ends
        // when the queue is empty.
        BluetoothGattCharacteristic characteristic = pendingCharacteristics.poll();

        Log.d("test", "Subscribing to : " + characteristic.getUuid().toString());

        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

        gatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCCD_UUID);



        if (descriptor != null) {
            Log.d("test", "descr uuid : "+ descriptor.getUuid().toString());
            int properties = characteristic.getProperties();
            if ((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                gatt.writeDescriptor(descriptor);
                Log.d("test", "indication : " + descriptor.getUuid().toString());
            } else if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
                Log.d("test", "notification : " + descriptor.getUuid().toString());
            }
        } else {
            // No descriptor write callback will follow, so move on to the next one directly.
            subscribeSingleCharacteristics(gatt);
        }

    }

    @Override
    protected void BTinit() {
        super.BTinit();

        // Fresh lists here mean devices, registered services and queued subscriptions from an
        // earlier run are dropped.
        bleDevices = new LinkedList<>();
        services = new LinkedList<>();
        transceiver = new CharacteristicTransceiver(this);
        pendingCharacteristics = new LinkedList<>();
    }

    @Override
    public boolean scanNearbyDevices() {
        // Returns false while a scan is running instead of starting a second one; only the stop
        // timer below clears isScanning.
        if (isScanning) {
            return false;
        }

        if (!bluetoothAdapter.isEnabled())
            throw new BlueToothNotEnabledException();

        isScanning = true;
        bluetoothAdapter.getBluetoothLeScanner().startScan(scanCallback);
        // nearbyDevices is rebuilt from bleDevices when the scan ends; bleDevices is not cleared,
        // so devices seen in earlier scans stay listed.
        nearbyDevices.clear();
        // Stops scanning after a pre-defined scan period.
        Handler stopHandler = new Handler();
        // new Handler() binds to the calling thread's Looper, so the stop after 8000 ms runs on
        // that thread and the caller needs a Looper. Every collected device is copied into
        // nearbyDevices, and isDevicePaired runs before OnScanEnded is raised.
        stopHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                isScanning = false;
                bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
                invokeDataReceivedEvent(new CharArrayWrapper("Scan ended"));
                invokeDataReceivedEvent(new CharArrayWrapper("Found " + bleDevices.size() + " device"));
                Log.d("test", "found " + bleDevices.size() + " devices");

                for (BluetoothDevice device : bleDevices) {
                    invokeDataReceivedEvent(new CharArrayWrapper("Found " + device.getName()));
                    BluetoothDeviceAddress bt_device = new BluetoothDeviceAddress(device.getName(), device.getAddress());
                    nearbyDevices.add(bt_device);
                }
                isDevicePaired();
                invokeOnScanEnded();
            }
        }, 8000);

        return true;
    }

    @Override
    public List<BluetoothDeviceAddress> getPairedDevicesList() {
        // Not available for this helper; devices come from scanNearbyDevices and its scan-ended
        // event.
        throw new MethodNotSupportedException();
    }

    @Override
    protected void searchForDevice() {

        // The match is reset first, so a failed search leaves devicePaired false and device null.
        // When both name and address are set, the name is used; only devices collected by scans
        // are searched.
        devicePaired = false;
        device = null;

        if (deviceName == null && deviceAddress == null)
            return;

        if (bluetoothAdapter == null)
            return;

        for (BluetoothDevice btDevice : bleDevices) {
            if (deviceName != null) {
                // Nameless devices never reach bleDevices, so getName is not null here.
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

        if(devicePaired){
            device = new BluetoothDeviceAddress(bt_device.getName(), bt_device.getAddress());
        }
    }

    @Override
    public void connect() {
        // Returns quietly when already connected, or when an attempt is in progress with no
        // retries left.
        if (connected)
            return;
        if (isConnecting && retries <= 0)
            return;

        // A fresh call allows two attempts; the timer's recursive call arrives with isConnecting
        // still true, so the count carries on.
        if (!isConnecting)
            retries = 2;

        if (!bluetoothAdapter.isEnabled())
            throw new BlueToothNotEnabledException();

        if (!devicePaired)
            throw new BlueToothNotReadyException();

        connected = false;
        isConnecting = true;

        // TRANSPORT_LE exists from API 23 (M), so the LE transport is forced only there; older
        // releases use the three-argument form.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            gatt = bt_device.connectGatt(context, false, gattCallback);
        else
            gatt = bt_device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);

        Handler stopHandler = new Handler();
        // Each attempt posts its own 13000 ms timer. Trace: a fresh connect sets retries to 2; the
        // first timeout takes it to 1, which is above 0, so the GATT is closed and connect runs
        // again; the second timeout takes it to 0, so failure is reported. That makes two
        // attempts, about 26 s in all.
        stopHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A successful connection has already cleared isConnecting in invokeOnConnected.
                if(!isConnecting){
                    return;
                }
                retries--;
                if(retries > 0){
                    gatt.disconnect();
                    gatt.close();
                    try{
                        connect();
                    } catch (Exception ex){
                        // A retry that throws ends the attempt as failed.
                        invokeOnConnectionFailed();
                    }

                    return;
                }
                // Reported while isConnecting is still set, or invokeOnConnectionFailed notifies no
                // one.
                invokeOnConnectionFailed();
                isConnecting = false;
                gatt.disconnect();
                gatt.close();
            }
        }, 13000);

    }

    @Override
    public void disconnect() {
        // connected is cleared first, so the state-change callback reports failure only if an
        // attempt was still in progress. Clearing the target name and address makes
        // searchForDevice return early until a new target is set.
        connected = false;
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

    public BluetoothGattCharacteristic getTxCharacteristic() {
        return txCharacteristic;
    }

    @Override
    public void subscribe(BluetoothHelperService service) {
        // Registration is refused once connected, because services are read only during setup in
        // onMtuChanged; a service already in the list by equals is ignored.
        if (connected)
            return;

        if (services.contains(service))
            return;

        services.add(service);
    }

    @Override
    public void writeCharacteristic(BluetoothHelperCharacteristic characteristic, byte[] value) {
        if (!devicePaired || !connected)
            throw new BlueToothNotReadyException();

        // The lookup runs on the live GATT at each call, so unknown UUIDs throw the matching
        // not-found exception.
        BluetoothGattService s = gatt.getService(GetUUIDFromString(characteristic.getService()));
        if (s == null)
            throw new ServiceNotFoundException();

        BluetoothGattCharacteristic cs = s.getCharacteristic(GetUUIDFromString(characteristic.getName()));

        if (cs == null)
            throw new CharacteristicNotFoundException();

        // The value is stored on the characteristic and sent with its current write type; the
        // method returns without waiting for the write to complete.
        cs.setValue(value);
        gatt.writeCharacteristic(cs);
    }

    @Override
    public void readCharacteristic(BluetoothHelperCharacteristic characteristic) {
        if (!devicePaired || !connected)
            throw new BlueToothNotReadyException();

        BluetoothGattService s = gatt.getService(GetUUIDFromString(characteristic.getService()));
        if (s == null)
            throw new ServiceNotFoundException();

        BluetoothGattCharacteristic cs = s.getCharacteristic(GetUUIDFromString(characteristic.getName()));

        if (cs == null)
            throw new CharacteristicNotFoundException();

        // The value arrives asynchronously in onCharacteristicRead and is reported as a
        // characteristic change.
        gatt.readCharacteristic(cs);
    }

    // Expands 16-bit short UUIDs to the Bluetooth base UUID.
    private static UUID GetUUIDFromString(String uuid) {
        if (uuid == null)
            return null;
        // Example: "FFE1" becomes "0000ffe1-0000-1000-8000-00805f9b34fb". Any other length goes
        // straight to UUID.fromString, which throws on a malformed value, and null returns null.
        uuid = uuid.toLowerCase();
        if (uuid.length() == 4)
            return UUID.fromString("0000" + uuid + "-0000-1000-8000-00805f9b34fb");

        return UUID.fromString(uuid);
    }

    @Override
    public void setTxCharacteristic(BluetoothHelperCharacteristic characteristic) {
        // Takes effect at the next setup, when onMtuChanged and subscribeToSerialServices read it.
        cTxCharacteristic = characteristic;
    }

    @Override
    public void setRxCharacteristic(BluetoothHelperCharacteristic characteristic) {
        cRxCharacteristic = characteristic;
    }
}
