/*
 * Exercises the classic helper that BluetoothHelper.GetInstance returns when its last argument is
 * false, under Robolectric, against shadowed adapters, bonded devices and sockets. Each test gets
 * its own Recorder as the event listener and its own player activity. It then drives the helper's
 * public calls (permissions, enable and disable, target lookup, discovery, connect, disconnect)
 * and checks both the shadow state and the order of recorded events. Events raised by a connection
 * are waited for with Boards.await, while broadcast-driven paths are flushed by idling the main
 * looper. RefusingSocket only takes effect in the test that names it in @Config.
 */
package com.norretro.bluetoothunityapi;

import static com.norretro.bluetoothunityapi.Boards.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import com.norretro.bluetoothunityapi.transceiver.SocketTransceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ClassicBluetoothHelperTest {
    /**
     * JUnit builds a new test instance for every test method, so each test starts with empty event
     * lists.
     */
    private final Recorder recorder = new Recorder();
    private Activity activity;

    @Before
    public void setUp() {
        // A new activity per test means that started activities and permission requests read
        // through its shadow come only from the current test.
        activity = Boards.playerActivity();
    }

    /** A board that never answers: every socket's connect fails. */
    @Implements(BluetoothSocket.class)
    public static class RefusingSocket extends ShadowBluetoothSocket {
        /**
         * Replaces the shadow's connect, so any path that calls BluetoothSocket.connect gets an
         * IOException instead of a link.
         */
        @Implementation
        @Override
        protected void connect() throws IOException {
            throw new IOException("refused");
        }
    }

    @Test
    public void getInstanceRegistersTheHelperUnderItsId() {
        // Passing false selects the classic implementation, and the instance is stored so that its
        // id can find it again.
        BluetoothHelper helper = BluetoothHelper.GetInstance(activity, "HC-05", false);
        assertTrue(helper instanceof ClassicBluetoothHelper);
        assertSame(helper, BluetoothHelper.GetInstanceById(helper.getId()));
    }

    @Test
    public void byteArrayToHexWritesTheFirstLenBytes() {
        // With len 2, only 0x0A and 0xFF are written, giving "0a " then "ff ": the signed byte -1
        // still prints as two hex digits, and every byte, the last included, is followed by a
        // space. The trailing 1 is ignored.
        assertEquals("0a ff ", BluetoothHelper.byteArrayToHex(new byte[] {0x0A, (byte) 0xFF, 1}, 2));
    }

    @Test
    public void enablePermissionAsksOnlyForTheMissingOnes() {
        // The player activity already holds every permission, so nothing is requested and the last
        // request stays null.
        BluetoothHelper.EnablePermission(activity);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        Activity bare = Robolectric.buildActivity(Activity.class).setup().get();
        // All of Boards.PERMISSIONS is denied, then two are granted back. The request must then
        // hold exactly the other two foreground ones, in this order, without background location
        // even though it is also denied.
        shadowOf(bare.getApplication()).denyPermissions(Boards.PERMISSIONS);
        shadowOf(bare.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothHelper.EnablePermission(bare);
        assertArrayEquals(new String[] {Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(bare).getLastRequestedPermission().requestedPermissions);

        // Background location is asked alone, once foreground location is granted.
        shadowOf(bare.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothHelper.EnablePermission(bare);
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                shadowOf(bare).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void enableBluetoothTurnsOffDirectlyAndAsksTheSystemToTurnOn() {
        BluetoothHelper helper = BluetoothHelper.GetInstance(activity, "HC-05", false);
        assertTrue(helper.isBluetoothEnabled());

        // Turning off acts on the adapter at once; calling it again while already off must not
        // start any activity either.
        helper.enableBluetooth(false);
        assertFalse(helper.isBluetoothEnabled());
        helper.enableBluetooth(false);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Turning on does not flip the adapter but starts the system's enable request.
        // getNextStartedActivity consumes each intent, so the second check sees a fresh request
        // made by the no-argument form, which returns true.
        helper.enableBluetooth(true);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(helper.enableBluetooth());
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void targetIsABondedBoardFoundByNameOrAddress() {
        // The first bond has no name, so a lookup by name must step past a null name; that device
        // still counts among the three paired ones.
        Boards.bond(activity, null, "00:11:22:33:44:00");
        Boards.bond(activity, "HC-05", "00:11:22:33:44:55");
        Boards.bond(activity, "HC-06", "66:77:88:99:AA:BB");
        BluetoothHelper helper = BluetoothHelper.GetInstance(activity, "HC-06", false);
        assertTrue(helper.isDevicePaired());
        assertEquals("66:77:88:99:AA:BB", helper.getBluetoothDevice().getAddress());

        // The address is given in lower case, so matching by address must ignore case.
        helper.setDeviceAddress("00:11:22:33:44:55".toLowerCase());
        assertTrue(helper.isDevicePaired());
        assertEquals("HC-05", helper.getBluetoothDevice().getName());
        assertEquals(3, helper.getPairedDevicesList().size());

        // Once no bonded device matches, both reading the device and connecting throw
        // BlueToothNotReadyException rather than failing later.
        helper.setDeviceName("HC-99");
        assertFalse(helper.isDevicePaired());
        assertThrows(BluetoothHelper.BlueToothNotReadyException.class, helper::getBluetoothDevice);
        assertThrows(BluetoothHelper.BlueToothNotReadyException.class, helper::connect);
    }

    @Test
    public void scanReportsTheDevicesFoundWithinFourSeconds() {
        BluetoothHelper helper = BluetoothHelper.GetInstance(activity, "HC-05", false);
        helper.setOnDataReceivedListener(recorder);
        // The first call starts discovery and returns true; a second call while discovery runs
        // returns false.
        assertTrue(helper.scanNearbyDevices());
        assertTrue(Boards.adapter(activity).isDiscovering());
        assertFalse(helper.scanNearbyDevices());

        Intent found = new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, Boards.bond(activity, "HC-05", "00:11:22:33:44:55"));
        // The found device is collected, and after four seconds of main-looper time the helper
        // stops discovery and reports the list in OnScanEnded.
        activity.sendBroadcast(found);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("OnScanEnded", recorder.events.get(0));
        assertEquals("HC-05", recorder.scanned.get(0).getName());
        assertFalse(Boards.adapter(activity).isDiscovering());

        // The receiver is gone: a later sighting no longer reaches the list.
        activity.sendBroadcast(found);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, recorder.scanned.size());
    }

    @Test
    public void connectByNameReachesOnConnectedAndADropFails() {
        Boards.bond(activity, "HC-05", "00:11:22:33:44:55");
        // No target is given here: connect takes the name instead.
        BluetoothHelper helper = BluetoothHelper.GetInstance(activity, false);
        helper.setOnDataReceivedListener(recorder);
        helper.connect("HC-05");
        await(() -> recorder.events.contains("OnConnected"));
        assertTrue(helper.isConnected());

        // The disconnect broadcast carries no device, yet it still counts as a drop:
        // OnConnectionFailed follows OnConnected and the helper reports itself not connected.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("OnConnectionFailed", recorder.events.get(1));
        assertFalse(helper.isConnected());
    }

    @Test
    @Config(shadows = RefusingSocket.class)
    public void aSocketThatFailsToConnectGivesOnConnectionFailed() {
        Boards.bond(activity, "HC-05", "00:11:22:33:44:55");
        // The board is bonded, so the failure comes from the socket's connect rather than from the
        // lookup.
        BluetoothHelper helper = BluetoothHelper.GetInstance(activity, "HC-05", false);
        helper.setOnDataReceivedListener(recorder);
        helper.connect();
        await(() -> recorder.events.contains("OnConnectionFailed"));
        assertFalse(helper.isConnected());
    }

    @Test
    public void disconnectStopsTheReaderAndClosesTheStreams() throws Exception {
        // After disconnect the output stream is closed, so writing to it throws.
        ClassicBluetoothHelper helper = Boards.connectedClassic(activity, recorder);
        helper.disconnect();
        assertFalse(helper.isConnected());
        assertThrows(IOException.class, () -> helper.getOutputStream().write(1));

        Recorder listeningRecorder = new Recorder();
        // A reader thread is running here. disconnect must end it within the one-second join and
        // close the input stream too. Neither listener may see OnConnectionFailed, so a disconnect
        // the caller asked for is not reported as a failure.
        ClassicBluetoothHelper listening = Boards.connectedClassic(activity, listeningRecorder);
        listening.setTerminatorBasedStream("\n");
        listening.startListening();
        listening.disconnect();
        // For a classic helper the transceiver is a SocketTransceiver, whose thread is the reader.
        Thread reader = ((SocketTransceiver) listening.streamManager.transceiver).getThread();
        reader.join(1000);
        assertFalse(reader.isAlive());
        assertThrows(IOException.class, () -> listening.getInputStream().read());
        assertFalse(recorder.events.contains("OnConnectionFailed"));
        assertFalse(listeningRecorder.events.contains("OnConnectionFailed"));
    }
}
