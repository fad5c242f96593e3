/*
 * Runs one scripted session against a classic board and then a BLE board on the same player
 * activity, printing every command and every event. The classic half bonds a device, connects,
 * sets a newline terminator and sends a message. It then reads what the socket got through
 * Boards.received, injects a reply with Boards.send, and waits on the answered flag set by the
 * printing listener. The BLE half enables GPS, seeds one LE scan result and lets the scan end in
 * main-looper time before connecting. It then builds the service and characteristic by hand,
 * simulates the connection, and feeds the reply straight into the GATT callback.
 */
package com.norretro.bluetoothunityapi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.location.LocationManager;
import android.os.Looper;

import com.norretro.bluetoothunityapi.ble.BluetoothHelperCharacteristic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.time.Duration;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the Unity game that loads the plug-in: does what its C# would, on an Activity
 * standing for Unity's player, against Robolectric's board stand-ins, and prints each step. It is
 * an example, not a test: the default test run leaves it out, and it asserts nothing.
 * Run it with: mvn -B -q test -Dtest=UnityExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    private static final UUID SERIAL_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID SERIAL_CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Volatile because the listener sets it on a callback while Boards.await polls it.
     */
    private volatile boolean answered;

    /** The proxy Unity hands in: prints every event. */
    private final BluetoothEventListener printer = new BluetoothEventListener() {
        public void OnDataReceived(CharArrayWrapper data) {
            System.out.println("event: OnDataReceived \"" + new String(data.getData()) + "\"");
            // Any received message counts as the board's answer.
            answered = true;
        }

        public void OnConnected() {
            System.out.println("event: OnConnected");
        }

        public void OnConnectionFailed() {
            System.out.println("event: OnConnectionFailed");
        }

        public void OnScanEnded(List<BluetoothDeviceAddress> devices) {
            // An empty list prints nothing.
            for (BluetoothDeviceAddress d : devices)
                System.out.println("event: OnScanEnded found " + d.getName() + " " + d.getAddress() + " rssi " + d.getRssi());
        }

        public void OnServiceNotFound(String service) {
            System.out.println("event: OnServiceNotFound " + service);
        }

        public void OnCharacteristicNotFound(String service, String characteristic) {
            System.out.println("event: OnCharacteristicNotFound " + service + " " + characteristic);
        }

        public void OnCharacteristicChanged(CharArrayWrapper value, BluetoothHelperCharacteristic characteristic) {
            System.out.println("event: OnCharacteristicChanged " + characteristic.getName() + " \"" + new String(value.getData()) + "\"");
        }

        public void OnDescriptorNotFound(String service, String characteristic, String descriptor) {
            System.out.println("event: OnDescriptorNotFound " + service + " " + characteristic + " " + descriptor);
        }
    };

    private static String shown(byte[] bytes) {
        // Escaping the newline keeps the terminator visible on one printed line.
        return new String(bytes).replace("\n", "\\n");
    }

    @Test
    public void run() throws Exception {
        Activity player = Boards.playerActivity();

        System.out.println("== Classic board HC-05 (bonded, answers on its RFCOMM socket)");
        Boards.bond(player, "HC-05", "00:11:22:33:44:55");
        BluetoothHelper classic = BluetoothHelper.GetInstance(player, "HC-05", false);
        classic.setOnDataReceivedListener(printer);
        classic.connect();
        // The connection is made in the background, and startListening throws
        // BlueToothNotConnectedException before it is up. The order must stay: wait for the link,
        // set a stream mode, start listening, then send.
        Boards.await(classic::isConnected);
        classic.setTerminatorBasedStream("\n");
        classic.startListening();
        System.out.println("unity sends: ping");
        classic.sendData("ping");
        // Boards.received and Boards.send take the classic type. GetInstance with false returns
        // that type.
        ClassicBluetoothHelper serial = (ClassicBluetoothHelper) classic;
        System.out.println("board got: " + shown(Boards.received(serial)));
        System.out.println("board sends: pong\\n");
        Boards.send(serial, "pong\n".getBytes());
        // Waiting for the answer before disconnect keeps the reader from being stopped before it
        // raises OnDataReceived.
        Boards.await(() -> answered);
        classic.disconnect();
        System.out.println("unity: disconnect");

        System.out.println("== BLE board HMSoft (FFE0 serial service)");
        // GPS is turned on so the scan runs rather than taking the location-off path through the
        // companion chooser.
        shadowOf(player.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        BluetoothDevice hmSoft = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:01");
        shadowOf(hmSoft).setName("HMSoft");
        shadowOf(Boards.adapter(player).getBluetoothLeScanner()).addScanResult(new ScanResult(hmSoft, null, -60, 0));
        BluetoothHelper ble = BluetoothHelper.GetInstance(player, "HMSoft", true);
        ble.setOnDataReceivedListener(printer);
        ble.scanNearbyDevices();
        // The scan runs in simulated time; connect needs the scanned device as its target.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        ble.connect();

        BluetoothGattService service = new BluetoothGattService(SERIAL_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(SERIAL_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        // connect opened a GATT client on the device, so index 0 is that connection.
        BluetoothGatt gatt = shadowOf(hmSoft).getBluetoothGatts().get(0);
        // The service is added before the connection change so that discovery after the link comes
        // up can find it.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(hmSoft).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);

        answered = false;
        ble.setTerminatorBasedStream("\n");
        ble.startListening();
        System.out.println("unity sends: ping");
        ble.sendData("ping");
        // The bytes written to the characteristic include the appended newline terminator.
        System.out.println("board got: " + shown(shadowOf(gatt).getLatestWrittenBytes()));
        System.out.println("board notifies: pong\\n");
        characteristic.setValue("pong\n");
        // The notification is delivered by calling the helper's own GATT callback directly with
        // the new value.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
        ble.disconnect();
        System.out.println("unity: disconnect");
    }
}
