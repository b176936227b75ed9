package com.brivavio.example;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import com.brivavio.sled.Sled;
import com.brivavio.uhf.BatteryInfo;
import com.brivavio.uhf.DecodeInfo;
import com.brivavio.uhf.EPC;
import com.brivavio.uhf.UhfCallback;
import com.brivavio.uhf.UhfDevice;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An app's use of the library, run on Robolectric with the sled stand-in at the other end of the link.
 * It asserts nothing: it prints what the sled tells it.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    private final BlockingQueue<String> found = new ArrayBlockingQueue<>(8);
    private final BlockingQueue<Integer> status = new ArrayBlockingQueue<>(8);

    private final UhfCallback callback = new UhfCallback() {
        public void onGetBtInfo(BluetoothDevice device) {
            found.add(device.getAddress());
        }

        public void onGetConnectStatus(int s) {
            status.add(s);
        }

        public void onGetScanKeyMode(int mode) {
        }

        public void onGetTagsId(List<EPC> epcs) {
        }

        public void onDecodeComplete(DecodeInfo info) {
        }
    };

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        Sled sled = new Sled(context, "00:15:83:3A:1B:C4");
        sled.on();

        UhfDevice uhf = UhfDevice.getInstance(context);
        uhf.registerUhfCallback(callback);
        uhf.startDiscovery(5000);
        sled.announce();
        shadowOf(Looper.getMainLooper()).idle();
        String address = found.poll(5, TimeUnit.SECONDS);
        uhf.cancelDiscovery();
        System.out.println("Found sled " + address);

        uhf.connect(address, 5000);
        System.out.println("Connect status " + status.poll(5, TimeUnit.SECONDS));
        System.out.println("Name " + uhf.getSledName() + ", version " + uhf.getSledVersion());
        BatteryInfo battery = uhf.getBatteryInfo();
        System.out.println("Battery " + battery.level + "%, " + battery.voltage + " mV, " + battery.temperature + " C");
        uhf.setPower(25.5f);
        System.out.println("Power set to 25.5 dBm, reads back " + uhf.getPower() + " dBm");

        uhf.disconnect();
        sled.off();
    }
}
