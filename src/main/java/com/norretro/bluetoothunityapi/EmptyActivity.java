/*
 * Opens as a bare Activity, finds the helper whose id came in the "BluetoothAPI" intent extra, and
 * asks the CompanionDeviceManager to associate any BLE device. When a device is found, the system
 * chooser is launched for a result. Every way the flow can end, whether a pick, a cancel, an
 * association failure or a chooser that cannot start, goes through deviceChosen. That method
 * passes the device, or null, to the helper and then finishes the Activity.
 */
package com.norretro.bluetoothunityapi;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.companion.AssociationRequest;
import android.companion.BluetoothLeDeviceFilter;
import android.companion.CompanionDeviceManager;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

/**
 * Shows the system's companion-device chooser for a BLE helper that may not scan by itself, and
 * hands the chosen device back to that helper.
 */
public class EmptyActivity extends Activity {

    /**
     * Receives the device that the user chose, or null when none was
     */
    public interface EmptyActivityEvent {
        void OnDeviceChosen(BluetoothDevice device);
    }

    private static final int SELECT_DEVICE_REQUEST_CODE = 42;

    private EmptyActivityEvent helper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the extra is missing, the id is 0. helper may be null; deviceChosen checks for that
        // and only finishes.
        helper = BluetoothHelper.GetInstanceById(getIntent().getIntExtra("BluetoothAPI", 0));

        AssociationRequest request = new AssociationRequest.Builder()
                .addDeviceFilter(new BluetoothLeDeviceFilter.Builder().build())
                .build();
        CompanionDeviceManager deviceManager = getSystemService(CompanionDeviceManager.class);
        // The empty BluetoothLeDeviceFilter places no limit on which BLE devices the chooser
        // lists.
        deviceManager.associate(request, new CompanionDeviceManager.Callback() {
            @Override
            public void onDeviceFound(IntentSender chooserLauncher) {
                try {
                    // The user's choice comes back to onActivityResult under this request code.
                    startIntentSenderForResult(chooserLauncher, SELECT_DEVICE_REQUEST_CODE, null, 0, 0, 0);
                } catch (IntentSender.SendIntentException e) {
                    Log.e(BluetoothHelper.TAG, "Could not start the device chooser", e);
                    // The helper still gets an answer, null, so it is not left waiting for a
                    // choice.
                    deviceChosen(null);
                }
            }

            @Override
            public void onFailure(CharSequence error) {
                Log.d(BluetoothHelper.TAG, "Association failed: " + error);
                deviceChosen(null);
            }
        }, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result for any other request is ignored: nothing is reported and the Activity stays
        // open.
        if (requestCode != SELECT_DEVICE_REQUEST_CODE)
            return;
        ScanResult result = null;
        if (resultCode == RESULT_OK && data != null)
            result = data.getParcelableExtra(CompanionDeviceManager.EXTRA_DEVICE);
        deviceChosen(result == null ? null : result.getDevice());
    }

    private void deviceChosen(BluetoothDevice device) {
        if (helper != null)
            helper.OnDeviceChosen(device);
        // The Activity finishes after each reported outcome, so the empty screen does not stay on
        // top.
        finish();
    }
}
