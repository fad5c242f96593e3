/*
 * Implements every listener callback by appending a line to events, and also adds message payloads
 * to data. scanned keeps the list from the most recent OnScanEnded.
 */
package com.norretro.bluetoothunityapi;

import com.norretro.bluetoothunityapi.ble.BluetoothHelperCharacteristic;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays the listener that Unity hands in: records each event as a line.
 */
class Recorder implements BluetoothEventListener {
    /**
     * Copy-on-write lists let callbacks on other threads append while a test polls or reads them
     * without locking.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    final List<String> data = new CopyOnWriteArrayList<>();
    /**
     * Volatile so the reference set in a callback is seen by the test thread; it stays null until
     * a scan ends.
     */
    volatile List<BluetoothDeviceAddress> scanned;

    @Override
    public void OnDataReceived(CharArrayWrapper message) {
        // The payload is decoded with the platform's default charset.
        data.add(new String(message.getData()));
        events.add("OnDataReceived");
    }

    @Override
    public void OnConnected() {
        events.add("OnConnected");
    }

    @Override
    public void OnConnectionFailed() {
        events.add("OnConnectionFailed");
    }

    @Override
    public void OnScanEnded(List<BluetoothDeviceAddress> devices) {
        scanned = devices;
        events.add("OnScanEnded");
    }

    @Override
    public void OnServiceNotFound(String service) {
        events.add("OnServiceNotFound " + service);
    }

    @Override
    public void OnCharacteristicNotFound(String service, String characteristic) {
        events.add("OnCharacteristicNotFound " + service + " " + characteristic);
    }

    @Override
    public void OnCharacteristicChanged(CharArrayWrapper value, BluetoothHelperCharacteristic characteristic) {
        data.add(new String(value.getData()));
        // The service and name go into the line so tests can tell characteristics apart.
        events.add("OnCharacteristicChanged " + characteristic.getService() + " " + characteristic.getName());
    }

    @Override
    public void OnDescriptorNotFound(String service, String characteristic, String descriptor) {
        events.add("OnDescriptorNotFound");
    }
}
