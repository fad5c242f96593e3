package com.norretro.bluetoothunityapi.ble;

/**
 * A GATT characteristic named by its UUID string (short, as "FFE1", or full) and the UUID string
 * of the service that holds it.
 */
public class BluetoothHelperCharacteristic {
    private String name;
    private String service;

    public BluetoothHelperCharacteristic() {
    }

    public BluetoothHelperCharacteristic(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }
}
