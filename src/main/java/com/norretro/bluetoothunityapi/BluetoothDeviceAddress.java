package com.norretro.bluetoothunityapi;

/**
 * A device's name and address, and its signal strength where a scan measured one.
 */
public class BluetoothDeviceAddress {
    private final String name;
    private final String address;
    private final int rssi;

    public BluetoothDeviceAddress(String name, String address) {
        this(name, address, 0);
    }

    public BluetoothDeviceAddress(String name, String address, int rssi) {
        this.name = name;
        this.address = address;
        this.rssi = rssi;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public int getRssi() {
        return rssi;
    }
}
