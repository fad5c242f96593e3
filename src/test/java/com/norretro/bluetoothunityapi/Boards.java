/*
 * Shared fixtures for the helper tests. They build the player Activity with Bluetooth on and every
 * permission granted, add boards to the bonded set, and bring up a connected classic helper.
 * Classic data tests feed chunks into the shadow socket's input stream and read the helper's
 * output from its sink, reaching the helper's private socket field by reflection. await polls a
 * condition every 10 ms for up to 5 s, so tests can wait for effects that do not happen on the
 * test thread.
 */
package com.norretro.bluetoothunityapi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

/**
 * The boards' side, on Robolectric's Bluetooth shadows, and the player Activity Unity would hand in.
 */
final class Boards {
    /**
     * Covers both the older BLUETOOTH and BLUETOOTH_ADMIN pair and the newer CONNECT and SCAN
     * pair, plus location, so the fixture works whatever SDK level Robolectric emulates.
     */
    static final String[] PERMISSIONS = {Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION};

    private Boards() {
    }

    /** An Activity standing for Unity's player, with every permission granted and Bluetooth on. */
    static Activity playerActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        shadowOf(adapter(activity)).setEnabled(true);
        return activity;
    }

    static BluetoothAdapter adapter(Context context) {
        return context.getSystemService(BluetoothManager.class).getAdapter();
    }

    /** Adds a board with the given name and address to the adapter's bonded devices. */
    static BluetoothDevice bond(Context context, String name, String address) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        // The current bonded set is copied and extended, so bonding a second board keeps the first
        // one.
        HashSet<BluetoothDevice> bonded = new HashSet<>(adapter(context).getBondedDevices());
        bonded.add(device);
        shadowOf(adapter(context)).setBondedDevices(bonded);
        return device;
    }

    /** A classic helper for a bonded "HC-05", connected to its socket. */
    static ClassicBluetoothHelper connectedClassic(Activity activity, Recorder recorder) {
        bond(activity, "HC-05", "00:11:22:33:44:55");
        // false asks for the classic helper, hence the cast.
        ClassicBluetoothHelper helper = (ClassicBluetoothHelper) BluetoothHelper.GetInstance(activity, "HC-05", false);
        helper.setOnDataReceivedListener(recorder);
        helper.connect();
        // connect returns before the link is up, so the fixture waits for OnConnected.
        await(() -> recorder.events.contains("OnConnected"));
        return helper;
    }

    static BluetoothSocket socketOf(ClassicBluetoothHelper helper) throws ReflectiveOperationException {
        // The socket field is private and is read by reflection, so renaming it breaks socketOf,
        // send and received.
        Field socket = ClassicBluetoothHelper.class.getDeclaredField("socket");
        socket.setAccessible(true);
        return (BluetoothSocket) socket.get(helper);
    }

    /** The board sends each chunk once the helper has read the one before. */
    static void send(ClassicBluetoothHelper helper, byte[]... chunks) throws Exception {
        for (byte[] chunk : chunks) {
            shadowOf(socketOf(helper)).getInputStreamFeeder().write(chunk);
            InputStream in = helper.getInputStream();
            // Waits until the helper has drained the chunk before writing the next one, so chunks
            // reach the helper one at a time.
            await(() -> available(in) == 0);
        }
    }

    /** What the board has received so far. */
    static byte[] received(ClassicBluetoothHelper helper) throws Exception {
        InputStream sink = shadowOf(socketOf(helper)).getOutputStreamSink();
        byte[] bytes = new byte[sink.available()];
        int read = sink.read(bytes);
        // Math.max turns a -1 from an ended stream into an empty array.
        return Arrays.copyOf(bytes, Math.max(read, 0));
    }

    private static int available(InputStream in) {
        try {
            return in.available();
        } catch (IOException e) {
            // A stream that throws counts as drained, so send does not hang on a closed socket.
            return 0;
        }
    }

    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            // Fails the test with "timed out" once 5 s pass without the condition holding.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interruption fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }
}
