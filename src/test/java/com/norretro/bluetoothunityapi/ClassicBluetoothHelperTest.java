package com.norretro.bluetoothunityapi;

import static org.junit.Assert.assertSame;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClassicBluetoothHelperTest {

    @Test
    public void getInstanceRegistersTheHelperUnderItsId() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BluetoothHelper helper = BluetoothHelper.GetInstance(activity, "HC-05", false);
        assertSame(helper, BluetoothHelper.GetInstanceById(helper.getId()));
    }
}
