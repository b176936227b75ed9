/*
 * Runs one app session against a sled on Robolectric: discovery, connect, reading name, version
 * and battery, setting power, continuous inventory, one tag memory read, a barcode scan, then
 * disconnect. The anonymous UhfCallback writes into bounded queues and a concurrent set, and the
 * test thread reads them with timed polls, so results that callbacks deliver on other threads are
 * handed over without extra locking. The order matters. Bluetooth is enabled and the Sled is set
 * up and switched on before UhfDevice is used. Connect uses the address that discovery returned,
 * and that address is null if none arrived within 5 s.
 */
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
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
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
    /**
     * Holds the addresses reported by discovery. The capacity is 8, and add on a full
     * ArrayBlockingQueue throws IllegalStateException instead of blocking the callback.
     */
    private final BlockingQueue<String> found = new ArrayBlockingQueue<>(8);
    private final BlockingQueue<Integer> status = new ArrayBlockingQueue<>(8);
    /**
     * Holds the hex EPCs already printed. It is a concurrent set so the polling loop below can
     * read its size while callbacks add to it.
     */
    private final Set<String> tags = ConcurrentHashMap.newKeySet();
    private final BlockingQueue<String> barcodes = new ArrayBlockingQueue<>(8);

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
            for (EPC epc : epcs) {
                // Set.add returns false for an EPC already seen, so each tag prints once however
                // often inventory reports it.
                if (tags.add(hex(epc.id, epc.len))) {
                    System.out.println("Tag " + hex(epc.id, epc.len) + " rssi " + epc.rssi);
                }
            }
        }

        public void onDecodeComplete(DecodeInfo info) {
            barcodes.add(info.barcode);
        }
    };

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // startDiscovery returns false with the adapter disabled, as BluetoothTest checks, so
        // Bluetooth is switched on first.
        shadowOf(context.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        Sled sled = new Sled(context, "00:15:83:3A:1B:C4");
        sled.place(new byte[]{0x30, 0x08, 0x33, (byte) 0xB2, 0x1D, 0x00, 0x00, 0x01},
                new byte[]{(byte) 0xE2, (byte) 0x80, 0x11, 0x05, 0x20, 0x00, 0x5A, 0x11}, 0, 0, -48);
        sled.place(new byte[]{0x30, 0x08, 0x33, (byte) 0xB2, 0x1D, 0x00, 0x00, 0x02},
                new byte[]{(byte) 0xE2, (byte) 0x80, 0x11, 0x05, 0x20, 0x00, 0x5A, 0x12}, 0, 0, -63);
        sled.barcode("4006381333931");
        sled.on();

        UhfDevice uhf = UhfDevice.getInstance(context);
        uhf.registerUhfCallback(callback);
        uhf.startDiscovery(5000);
        sled.announce();
        // Runs pending main-looper work so the discovery result reaches onGetBtInfo before the
        // poll waits on it.
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null if no address arrives within 5 s.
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

        uhf.inventoryStart();
        // Checks every 50 ms for at most 100 rounds, about 5 s, and stops early once both placed
        // tags have printed.
        for (int i = 0; i < 100 && tags.size() < 2; i++) {
            Thread.sleep(50);
        }
        uhf.inventoryStop();
        byte[] tid = new byte[8];
        // Bank 2, offset 0, length 8 with a four-byte zero password. In TagsTest this read returns
        // the TID handed to place.
        uhf.readTagData(new byte[]{0x30, 0x08, 0x33, (byte) 0xB2, 0x1D, 0x00, 0x00, 0x01}, new byte[4], 2, 0, 8, tid);
        System.out.println("TID of 3008 33B2 1D00 0001: " + hex(tid, tid.length));

        uhf.startScan();
        System.out.println("Barcode " + barcodes.poll(5, TimeUnit.SECONDS));
        uhf.stopScan();

        uhf.disconnect();
        sled.off();
    }

    /**
     * Formats the first len bytes as uppercase two-digit hex, so {0x30, 0x08} with len 2 gives
     * "3008". A len beyond the array throws ArrayIndexOutOfBoundsException.
     */
    private static String hex(byte[] bytes, int len) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < len; i++) {
            s.append(String.format("%02X", bytes[i]));
        }
        return s.toString();
    }
}
