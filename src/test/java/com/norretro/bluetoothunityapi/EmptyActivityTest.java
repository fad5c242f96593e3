/*
 * Drives a BLE scan with both the GPS and the network location provider turned off. In that case
 * the helper starts EmptyActivity instead of scanning. Setup builds that activity from the intent
 * that was started, then calls the companion-device association callback with a PendingIntent's
 * IntentSender, as the system would when the chooser is ready. chooserReturns feeds the chooser's
 * result back through onActivityResult, and each test then checks OnScanEnded, the target and
 * whether EmptyActivity finishes.
 */
package com.norretro.bluetoothunityapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.companion.CompanionDeviceManager;
import android.content.Intent;
import android.content.IntentSender;
import android.location.LocationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * A BLE scan with location off goes through the system's companion-device chooser.
 */
@RunWith(RobolectricTestRunner.class)
public class EmptyActivityTest {
    private final Recorder recorder = new Recorder();
    private BluetoothHelper helper;
    private EmptyActivity chooserActivity;
    private IntentSender chooser;

    @Before
    public void scanWithLocationOff() {
        Activity activity = Boards.playerActivity();
        LocationManager locationManager = activity.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        helper = BluetoothHelper.GetInstance(activity, "Chosen", true);
        helper.setOnDataReceivedListener(recorder);
        // The scan still reports that it started, though no LE scan runs.
        assertTrue(helper.scanNearbyDevices());

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(EmptyActivity.class.getName(), started.getComponent().getClassName());
        // The intent must resolve, so EmptyActivity has to be declared in the manifest the test
        // runs with.
        assertNotNull(activity.getPackageManager().resolveActivity(started, 0));
        chooserActivity = Robolectric.buildActivity(EmptyActivity.class, started).setup().get();

        chooser = PendingIntent.getActivity(activity, 0, new Intent("chooser"), PendingIntent.FLAG_IMMUTABLE).getIntentSender();
        // The shadow holds a callback only if EmptyActivity asked the CompanionDeviceManager for
        // an association during its setup; onAssociationPending then hands it the sender to
        // launch.
        shadowOf(chooserActivity.getSystemService(CompanionDeviceManager.class)).getLastAssociationCallback()
                .onAssociationPending(chooser);
    }

    private void chooserReturns(int resultCode, Intent data) {
        // The request code is taken from the request EmptyActivity made, and assertSame checks
        // that it launched this very sender.
        ShadowActivity.IntentSenderRequest request = shadowOf(chooserActivity).getLastIntentSenderRequest();
        assertSame(chooser, request.intentSender);
        shadowOf(chooserActivity).callOnActivityResult(request.requestCode, resultCode, data);
    }

    @Test
    public void theChosenDeviceIsListedAndBecomesTheTarget() {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:10");
        shadowOf(device).setName("Chosen");
        // The chosen device comes back as a ScanResult under EXTRA_DEVICE.
        chooserReturns(Activity.RESULT_OK,
                new Intent().putExtra(CompanionDeviceManager.EXTRA_DEVICE, new ScanResult(device, null, -50, 0)));

        assertEquals("OnScanEnded", recorder.events.get(0));
        assertEquals("AA:BB:CC:DD:EE:10", recorder.scanned.get(0).getAddress());
        // The chosen name equals the target name, so the device becomes the target, and connect
        // opens exactly one GATT client on it.
        assertTrue(helper.isDevicePaired());
        helper.connect();
        assertEquals(1, shadowOf(device).getBluetoothGatts().size());
        assertTrue(chooserActivity.isFinishing());
    }

    @Test
    public void cancelStillEndsTheScanWithoutADevice() {
        // A cancel with null data still ends the scan, with an empty list, and closes
        // EmptyActivity.
        chooserReturns(Activity.RESULT_CANCELED, null);
        assertEquals("OnScanEnded", recorder.events.get(0));
        assertTrue(recorder.scanned.isEmpty());
        assertTrue(chooserActivity.isFinishing());
    }
}
