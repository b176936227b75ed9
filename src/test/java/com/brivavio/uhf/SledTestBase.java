/*
 * Gives subclasses context, sled, uhf and events. setUp nulls UhfDevice.mUHFDevice and
 * UhfReader.instance by reflection before getInstance runs, so a link or callback from an earlier
 * test does not carry over. tearDown disconnects Bluetooth, closes USB and switches the sled off
 * after every test, including tests that never connected.
 */
package com.brivavio.uhf;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.brivavio.sled.Sled;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each test starts with fresh singletons, Bluetooth on, a sled in range and a registered callback. */
@RunWith(RobolectricTestRunner.class)
public abstract class SledTestBase {
    static final String ADDRESS = "00:15:83:3A:1B:C4";

    Context context;
    Sled sled;
    UhfDevice uhf;
    final Events events = new Events();

    @Before
    public void setUp() throws Exception {
        // These names must match the static fields in those classes; if a field is renamed, setUp
        // throws NoSuchFieldException.
        for (String[] singleton : new String[][]{{"UhfDevice", "mUHFDevice"}, {"UhfReader", "instance"}}) {
            java.lang.reflect.Field field = Class.forName("com.brivavio.uhf." + singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            // The receiver is null because the fields are static.
            field.set(null, null);
        }
        context = RuntimeEnvironment.getApplication();
        shadowOf(context.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        sled = new Sled(context, ADDRESS);
        uhf = UhfDevice.getInstance(context);
        uhf.registerUhfCallback(events);
    }

    /** Switches the sled on and connects to it as an app does. */
    void connect() throws Exception {
        sled.on();
        uhf.connect(ADDRESS, 5000);
        // Waits up to 10 s through Events.await for status 0 and fails the test if it never comes.
        assertTrue(events.await(() -> events.status.contains(0)));
    }

    @After
    public void tearDown() throws Exception {
        uhf.disconnect();
        uhf.closeUsb();
        sled.off();
    }
}
