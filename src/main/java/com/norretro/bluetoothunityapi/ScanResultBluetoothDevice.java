/*
 * Wraps a scanned BluetoothDevice with a signal strength that can change after creation. Because
 * equality and hashing use only the address, a hash set or map keeps one entry per device across
 * repeated scan reports, and setRssi updates that entry's strength.
 */
package com.norretro.bluetoothunityapi;

import android.bluetooth.BluetoothDevice;

/**
 * A device seen by a scan, with its signal strength. Two are equal when their addresses are.
 */
public class ScanResultBluetoothDevice {
    private final BluetoothDevice bluetoothDevice;
    private int rssi;

    public ScanResultBluetoothDevice(BluetoothDevice bluetoothDevice, int rssi) {
        this.bluetoothDevice = bluetoothDevice;
        this.rssi = rssi;
    }

    public String getName() {
        return bluetoothDevice.getName();
    }

    public String getAddress() {
        return bluetoothDevice.getAddress();
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    @Override
    public boolean equals(Object obj) {
        // Name and RSSI play no part, so the same device reported at -60 and at -71 counts as one.
        // Both getAddress calls must return non-null.
        return obj instanceof ScanResultBluetoothDevice
                && getAddress().equals(((ScanResultBluetoothDevice) obj).getAddress());
    }

    @Override
    public int hashCode() {
        // Consistent with equals: the hash depends only on the address.
        return getAddress().hashCode();
    }
}
