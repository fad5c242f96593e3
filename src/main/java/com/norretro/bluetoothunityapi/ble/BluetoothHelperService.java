/*
 * Holds a named group of characteristics. Adding a characteristic stamps it with the service's
 * current name, and two services are equal when their names match.
 */
package com.norretro.bluetoothunityapi.ble;

import java.util.LinkedList;

public class BluetoothHelperService {
    private String name;
    private LinkedList<BluetoothHelperCharacteristic> characteristics;

    public BluetoothHelperService(String name) {
        this();
        this.name = name;
    }

    public BluetoothHelperService() {
        characteristics = new LinkedList<>();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void addCharacteristic(BluetoothHelperCharacteristic characteristic) {
        // Uses the name at the moment of adding, so a later setName leaves earlier characteristics
        // unchanged.
        characteristic.setService(name);
        characteristics.add(characteristic);
    }

    public LinkedList<BluetoothHelperCharacteristic> getCharacteristics() {
        return characteristics;
    }

    @Override
    public boolean equals(Object obj) {
        // A service without a name equals nothing, not even itself.
        if (name == null)
            return false;

        if (obj instanceof BluetoothHelperService) {
            return name.equals(((BluetoothHelperService) obj).name);

        } else
            return false;
    }
}
