/*
 * Declares the callbacks through which a helper reports received bytes, a connection's success or
 * failure, the devices a scan found, a notified characteristic's new value, and any GATT service,
 * characteristic or descriptor it could not find by name.
 */
package com.norretro.bluetoothunityapi;

import com.norretro.bluetoothunityapi.ble.BluetoothHelperCharacteristic;

import java.util.List;

/**
 * The caller's events; Unity hands in a proxy that implements it.
 */
public interface BluetoothEventListener {
    void OnDataReceived(CharArrayWrapper data);

    void OnConnected();

    void OnConnectionFailed();

    void OnScanEnded(List<BluetoothDeviceAddress> devices);

    void OnServiceNotFound(String serviceName);

    void OnCharacteristicNotFound(String serviceName, String characteristicName);

    void OnCharacteristicChanged(CharArrayWrapper value, BluetoothHelperCharacteristic characteristic);

    void OnDescriptorNotFound(String serviceName, String characteristicName, String descriptorName);
}
