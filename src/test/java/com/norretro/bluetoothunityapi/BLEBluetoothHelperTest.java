/*
 * Drives the BLE helper end to end against Robolectric's Bluetooth shadows. Each test gets the
 * player Activity with a board already visible to the LE scanner, scans, and then connects to a
 * GATT whose services the test builds. The BoardGatt shadow plays the board's side: it records
 * characteristic writes and holds back descriptor-write answers, so tests control the pace of
 * subscriptions. Assertions read the recorder's events, data and scanned lists. Main-looper time
 * is advanced explicitly to end scans and to reach the connection timeout.
 */
package com.norretro.bluetoothunityapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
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
import com.norretro.bluetoothunityapi.ble.BluetoothHelperService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BLEBluetoothHelperTest.BoardGatt.class)
public class BLEBluetoothHelperTest {
    /**
     * The Bluetooth Client Characteristic Configuration descriptor. Each test characteristic
     * carries one, so subscribing shows up as a descriptor write.
     */
    private static final String CCCD = "00002902-0000-1000-8000-00805f9b34fb";
    private static final String ADDRESS = "AA:BB:CC:DD:EE:01";

    /**
     * JUnit creates a new test instance for every test method, so recorded events never carry over
     * from one test to another.
     */
    private final Recorder recorder = new Recorder();
    private Activity activity;
    private BluetoothHelper helper;
    private BluetoothDevice board;

    /**
     * The board's GATT side: keeps every characteristic write, and answers a descriptor write
     * only when the test says so, as a board answers one request at a time.
     */
    @Implements(BluetoothGatt.class)
    public static class BoardGatt extends ShadowBluetoothGatt {
        /**
         * Robolectric injects the BluetoothGatt this shadow wraps, so callbacks can be given the
         * same gatt object the helper holds.
         */
        @RealObject
        BluetoothGatt gatt;
        final List<byte[]> writes = new ArrayList<>();
        /**
         * Works as a queue: answerDescriptorWrite answers the oldest pending write first, in the
         * order the writes were issued.
         */
        final LinkedList<BluetoothGattDescriptor> descriptorWrites = new LinkedList<>();
        /**
         * Counts every descriptor write ever issued. descriptorWrites cannot be used for this,
         * because its entries are removed as they are answered.
         */
        int descriptorsWritten;

        @Implementation
        @Override
        protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
            // Kept in call order, so tests can check how data was split into pieces.
            writes.add(characteristic.getValue());
            return super.writeCharacteristic(characteristic);
        }

        @Implementation
        @Override
        protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
            descriptorWrites.add(descriptor);
            descriptorsWritten++;
            // Returns true without answering. onDescriptorWrite fires only when the test calls
            // answerDescriptorWrite, so until then the helper sees the subscription as pending.
            return true;
        }

        void answerDescriptorWrite() {
            // Replies GATT_SUCCESS for the oldest pending write through the helper's gatt
            // callback.
            getGattCallback().onDescriptorWrite(gatt, descriptorWrites.poll(), BluetoothGatt.GATT_SUCCESS);
        }

        void answerAllDescriptorWrites() {
            while (!descriptorWrites.isEmpty())
                answerDescriptorWrite();
        }

        void notify(BluetoothGattCharacteristic characteristic, byte[] value) {
            characteristic.setValue(value);
            // The value is set first, so a helper reading characteristic.getValue() and one using
            // the value argument see the same bytes.
            getGattCallback().onCharacteristicChanged(gatt, characteristic, value);
        }
    }

    @Before
    public void setUp() {
        activity = Boards.playerActivity();
        LocationManager locationManager = activity.getSystemService(LocationManager.class);
        // The GPS provider is switched on so that location services count as enabled, which BLE
        // scanning on Android can require.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Every test starts with HMSoft at ADDRESS in range, seen once with RSSI -60.
        board = seen("HMSoft", ADDRESS, -60);
    }

    private static UUID uuid(String name) {
        // A four-character name becomes a UUID on the Bluetooth base UUID, so "ffe1" gives
        // 0000ffe1-0000-1000-8000-00805f9b34fb. A name of any other length is parsed as a full
        // UUID.
        return UUID.fromString(name.length() == 4 ? "0000" + name + "-0000-1000-8000-00805f9b34fb" : name);
    }

    /** A board's service whose characteristics can be written and notify through a CCCD. */
    private static BluetoothGattService service(String name, String... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid(name), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String c : characteristics) {
            // The notify, write and read properties let the helper subscribe to, write and read
            // each characteristic.
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid(c),
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.addDescriptor(new BluetoothGattDescriptor(uuid(CCCD), BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    /** A board in radio range: the next scan sees it with this RSSI. */
    private BluetoothDevice seen(String name, String address, int rssi) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        // Each call queues another result on the shadow LE scanner, so one address can be seen
        // several times with different RSSIs.
        shadowOf(Boards.adapter(activity).getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, rssi, 0));
        return device;
    }

    private BluetoothHelper scanned(String name) {
        BluetoothHelper ble = BluetoothHelper.GetInstance(activity, name, true);
        ble.setOnDataReceivedListener(recorder);
        // true means the scan started.
        assertTrue(ble.scanNearbyDevices());
        // Eight seconds of main-looper time let the scan end, so OnScanEnded has fired before the
        // test goes on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        return ble;
    }

    private BoardGatt gatt() {
        List<BluetoothGatt> gatts = shadowOf(board).getBluetoothGatts();
        // Each connect attempt adds a BluetoothGatt to the device, so the last one is the current
        // attempt.
        return Shadow.extract(gatts.get(gatts.size() - 1));
    }

    /** Connects the helper to the board, which offers the given services. */
    private BoardGatt connect(BluetoothGattService... services) {
        helper.connect();
        BoardGatt gatt = gatt();
        // The services are added before the connected state is simulated, so they are present when
        // discovery runs.
        for (BluetoothGattService service : services)
            gatt.addDiscoverableService(service);
        shadowOf(board).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        return gatt;
    }

    private BoardGatt connected(BluetoothGattService... services) {
        helper = scanned("HMSoft");
        return connect(services);
    }

    private static BluetoothHelperCharacteristic characteristic(String service, String name) {
        BluetoothHelperCharacteristic characteristic = new BluetoothHelperCharacteristic(name);
        characteristic.setService(service);
        return characteristic;
    }

    @Test
    public void scanKeepsNamedDevicesOnceWithTheirAverageRssi() {
        seen("HMSoft", ADDRESS, -71);
        seen(null, "AA:BB:CC:DD:EE:02", -50);
        seen("Other", "AA:BB:CC:DD:EE:03", -40);
        helper = scanned(null);
        assertEquals("OnScanEnded", recorder.events.get(0));
        // The four results are HMSoft twice, a nameless device and Other. The nameless one is
        // dropped and HMSoft is kept once, which leaves 2.
        assertEquals(2, recorder.scanned.size());
        // Scan order is not fixed, so HMSoft is picked out by name.
        BluetoothDeviceAddress hmSoft = recorder.scanned.get(recorder.scanned.get(0).getName().equals("HMSoft") ? 0 : 1);
        assertEquals(ADDRESS, hmSoft.getAddress());
        // The two HMSoft readings are -60 from setUp and -71 here. In int arithmetic, (-60 + -71)
        // / 2 is -65, because Java truncates toward zero.
        assertEquals(-65, hmSoft.getRssi());

        // The address is given in lower case and still finds the scanned device.
        helper.setDeviceAddress(ADDRESS.toLowerCase());
        assertTrue(helper.isDevicePaired());
        assertEquals("HMSoft", helper.getBluetoothDevice().getName());
    }

    @Test
    public void scanIsRefusedWhileScanningAndWithTheAdapterOff() {
        BluetoothHelper ble = BluetoothHelper.GetInstance(activity, "HMSoft", true);
        assertTrue(ble.scanNearbyDevices());
        // A second call while the first scan is still running is refused with false.
        assertFalse(ble.scanNearbyDevices());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));

        ble.enableBluetooth(false);
        // With the adapter off, scanning throws instead of returning false.
        assertThrows(BluetoothHelper.BlueToothNotEnabledException.class, ble::scanNearbyDevices);
    }

    @Test
    public void connectFindsEachKnownSerialService() {
        // Each row lists a service, its notifying characteristic and its writing characteristic.
        // The first and third boards use one characteristic for both.
        String[][] boards = {{"ffe0", "ffe1", "ffe1"},
                {"6e400001-b5a3-f393-e0a9-e50e24dcca9e", "6e400003-b5a3-f393-e0a9-e50e24dcca9e", "6e400002-b5a3-f393-e0a9-e50e24dcca9e"},
                {"dfb0", "dfb1", "dfb1"}};
        for (String[] serial : boards) {
            BoardGatt gatt = connected(service(serial[0], serial[1], serial[2]));
            assertTrue(helper.isConnected());
            assertEquals(uuid(serial[2]), ((BLEBluetoothHelper) helper).getTxCharacteristic().getUuid());
            // The first CCCD write is the subscription to the notifying characteristic.
            assertEquals(uuid(serial[1]), gatt.descriptorWrites.get(0).getCharacteristic().getUuid());
            // Disconnects so the next row can scan and connect afresh.
            helper.disconnect();
        }
    }

    @Test
    public void customTxAndRxAreUsedAndAMissingServiceIsReported() {
        helper = scanned("HMSoft");
        helper.setTxCharacteristic(characteristic("ABCD", "ABC1"));
        helper.setRxCharacteristic(characteristic("1234", "ABC2"));
        // The TX service ABCD is offered in lower case, so the name match ignores case. The RX
        // service 1234 is absent, yet the connection still completes after reporting it.
        connect(service("abcd", "abc1"));
        assertEquals(Arrays.asList("OnScanEnded", "OnServiceNotFound 1234", "OnConnected"), recorder.events);
        assertEquals(uuid("abc1"), ((BLEBluetoothHelper) helper).getTxCharacteristic().getUuid());
    }

    @Test
    public void aGattErrorFailsTheConnection() {
        helper = scanned("HMSoft");
        helper.connect();
        // A failing status together with the disconnected state must lead to failure being
        // reported and that gatt being closed.
        shadowOf(board).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(Arrays.asList("OnScanEnded", "OnConnectionFailed"), recorder.events);
        assertTrue(gatt().isClosed());
    }

    @Test
    public void noAnswerRetriesOnceThenFails() {
        helper = scanned("HMSoft");
        helper.connect();
        // No connection change is simulated, so after 10 s a second gatt exists and no failure has
        // been reported yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(2, shadowOf(board).getBluetoothGatts().size());
        assertFalse(recorder.events.contains("OnConnectionFailed"));

        // After another 10 s with no answer, the retry gives up and OnConnectionFailed is raised
        // once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(Arrays.asList("OnScanEnded", "OnConnectionFailed"), recorder.events);
        helper.connect();
        // Connecting still works after a failure and adds a third gatt.
        assertEquals(3, shadowOf(board).getBluetoothGatts().size());
    }

    @Test
    public void connectNeedsAFoundTarget() {
        BluetoothHelper ble = BluetoothHelper.GetInstance(activity, "Nowhere", true);
        assertFalse(ble.isDevicePaired());
        // "Nowhere" never appeared in a scan, so there is no target to connect to.
        assertThrows(BluetoothHelper.BlueToothNotReadyException.class, ble::connect);
    }

    @Test
    public void serialDataGoesOutInTwentyBytePiecesAndComesBackAsData() {
        BluetoothGattService serial = service("ffe0", "ffe1");
        BoardGatt gatt = connected(serial);
        // The fixed length of 4 matches the 4-byte "pong" notification below, so it arrives as one
        // data event.
        helper.setFixedLengthBasedStream(4);
        helper.startListening();
        byte[] message = new byte[45];
        for (int i = 0; i < message.length; i++)
            message[i] = (byte) i;
        helper.sendData(message);
        // The 45 bytes leave as 20 + 20 + 5, in order. Twenty bytes is the payload of the default
        // 23-byte ATT MTU.
        assertEquals(Arrays.asList(20, 20, 5), gatt.writes.stream().map(w -> w.length).toList());
        assertArrayEquals(Arrays.copyOfRange(message, 40, 45), gatt.writes.get(2));

        gatt.notify(serial.getCharacteristic(uuid("ffe1")), "pong".getBytes());
        assertEquals(Arrays.asList("pong"), recorder.data);
    }

    @Test
    public void withoutAStreamModeNotificationsComeAsCharacteristicChanges() {
        BluetoothGattService serial = service("ffe0", "ffe1");
        connected(serial).notify(serial.getCharacteristic(uuid("ffe1")), "raw".getBytes());
        // Without a stream manager the raw notification is reported, with service and
        // characteristic given as full lower-case UUIDs even though they were built from short
        // names.
        assertEquals("OnCharacteristicChanged 0000ffe0-0000-1000-8000-00805f9b34fb 0000ffe1-0000-1000-8000-00805f9b34fb",
                recorder.events.get(2));
        assertEquals(Arrays.asList("raw"), recorder.data);
    }

    @Test
    public void subscriptionsBeforeConnectingGoOneAtATime() {
        helper = scanned("HMSoft");
        BluetoothHelperService sensors = new BluetoothHelperService("AAA0");
        sensors.addCharacteristic(new BluetoothHelperCharacteristic("AAA1"));
        helper.subscribe(sensors);
        helper.subscribe(characteristic("BBB0", "BBB1"));
        helper.subscribe(characteristic("AAA0", "AAA2"));
        helper.subscribe(characteristic("AAA0", "AAA9"));
        // There are four subscriptions: AAA1 through the service, BBB1, AAA2 and AAA9. The board
        // offers every one of them except AAA9, and has no serial service.
        BoardGatt gatt = connect(service("aaa0", "aaa1", "aaa2"), service("bbb0", "bbb1"));

        // Only one CCCD write is in flight at a time; the next one goes out when the board answers
        // the previous one.
        assertEquals(1, gatt.descriptorsWritten);
        gatt.answerDescriptorWrite();
        assertEquals(2, gatt.descriptorsWritten);
        // OnConnected waits until every queued subscription has been answered.
        assertFalse(recorder.events.contains("OnConnected"));
        gatt.answerDescriptorWrite();
        gatt.answerDescriptorWrite();
        // The third answer goes to the third write. AAA9 was skipped, so no fourth write is
        // issued.
        assertEquals(3, gatt.descriptorsWritten);
        assertEquals("OnConnected", recorder.events.get(recorder.events.size() - 1));
        // The missing characteristic is reported exactly once.
        assertEquals(1, Collections.frequency(recorder.events, "OnCharacteristicNotFound AAA0 AAA9"));
        // Sorting makes the order fixed. Each listed service is checked by its first
        // characteristic.
        List<String> characteristics = helper.getGattServices().stream()
                .map(service -> service.getName() + " " + service.getCharacteristics().get(0).getName()).sorted().toList();
        assertEquals(Arrays.asList("0000aaa0-0000-1000-8000-00805f9b34fb 0000aaa1-0000-1000-8000-00805f9b34fb",
                "0000bbb0-0000-1000-8000-00805f9b34fb 0000bbb1-0000-1000-8000-00805f9b34fb"), characteristics);
    }

    @Test
    public void subscriptionsAfterConnectingGoAtOnceAndReportWhatIsMissing() {
        BoardGatt gatt = connected(service("ffe0", "ffe1"), service("aaa0", "aaa1"));
        // Clears the subscriptions made during connect, so get(0) below is the new write.
        gatt.answerAllDescriptorWrites();
        BluetoothHelperService sensors = new BluetoothHelperService("AAA0");
        sensors.addCharacteristic(new BluetoothHelperCharacteristic("AAA1"));
        helper.subscribe(sensors);
        // Once the helper is connected, subscribe writes the CCCD at once instead of queueing it.
        assertEquals(uuid("aaa1"), gatt.descriptorWrites.get(0).getCharacteristic().getUuid());

        helper.subscribe(new BluetoothHelperService("CCC0"));
        helper.subscribe(characteristic("AAA0", "AAA9"));
        assertTrue(recorder.events.contains("OnServiceNotFound CCC0"));
        // After connecting, a missing service or characteristic is reported as an event, not
        // thrown.
        assertTrue(recorder.events.contains("OnCharacteristicNotFound AAA0 AAA9"));
    }

    @Test
    public void characteristicsAreReadAndWrittenOnlyWhenConnectedAndKnown() {
        BluetoothHelperCharacteristic known = characteristic("AAA0", "AAA1");
        helper = scanned("HMSoft");
        assertThrows(BluetoothHelper.BlueToothNotConnectedException.class, () -> helper.readCharacteristic(known));
        assertThrows(BluetoothHelper.BlueToothNotConnectedException.class, () -> helper.writeCharacteristic(known, "on"));
        // Calling disconnect without a connection does not throw.
        helper.disconnect();

        BluetoothGattService sensors = service("aaa0", "aaa1");
        BoardGatt gatt = connected(service("ffe0", "ffe1"), sensors);
        helper.writeCharacteristic(known, "on");
        helper.writeCharacteristic(known, new byte[] {1, 2});
        assertArrayEquals(new byte[] {1, 2}, gatt.writes.get(1));
        // The String overload sends the string's bytes, and writes arrive in call order.
        assertArrayEquals("on".getBytes(), gatt.writes.get(0));

        sensors.getCharacteristic(uuid("aaa1")).setValue("21C");
        helper.readCharacteristic(known);
        // A read comes back as a data event carrying the board's current value.
        assertEquals(Arrays.asList("21C"), recorder.data);

        BluetoothHelperCharacteristic noService = characteristic("CCC0", "AAA1");
        BluetoothHelperCharacteristic noCharacteristic = characteristic("AAA0", "AAA9");
        // Unlike subscribe, read and write throw for a missing service or characteristic.
        assertThrows(BluetoothHelper.ServiceNotFoundException.class, () -> helper.readCharacteristic(noService));
        assertThrows(BluetoothHelper.ServiceNotFoundException.class, () -> helper.writeCharacteristic(noService, "x"));
        assertThrows(BluetoothHelper.CharacteristicNotFoundException.class, () -> helper.readCharacteristic(noCharacteristic));
        assertThrows(BluetoothHelper.CharacteristicNotFoundException.class, () -> helper.writeCharacteristic(noCharacteristic, "x"));
    }

    @Test
    public void disconnectClosesTheGattAndClearsTheTarget() {
        BoardGatt gatt = connected(service("ffe0", "ffe1"));
        helper.disconnect();
        assertTrue(gatt.isClosed());
        assertFalse(helper.isConnected());
        assertNull(helper.getDeviceName());
        assertFalse(helper.isDevicePaired());
        // Disconnecting also forgets the target, and the BLE helper does not support listing
        // paired devices.
        assertThrows(BluetoothHelper.MethodNotSupportedException.class, helper::getPairedDevicesList);
    }
}
