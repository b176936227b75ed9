/*
 * Records each callback into a list under the instance's monitor and calls notifyAll, so tests can
 * block in await until a condition over those lists holds. The lists are plain ArrayLists, so
 * reads made outside these methods must hold the same lock to be consistent, as TagsTest.reported
 * does.
 */
package com.brivavio.uhf;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** A UhfCallback that records what reaches it, for the tests to wait on. */
class Events implements UhfCallback {
    final List<String> found = new ArrayList<>();
    final List<Integer> status = new ArrayList<>();
    final List<Integer> modes = new ArrayList<>();
    final List<EPC> tags = new ArrayList<>();
    final List<String> barcodes = new ArrayList<>();

    public synchronized void onGetBtInfo(BluetoothDevice device) {
        found.add(device.getAddress());
        notifyAll();
    }

    public synchronized void onGetConnectStatus(int s) {
        status.add(s);
        notifyAll();
    }

    public synchronized void onGetScanKeyMode(int mode) {
        modes.add(mode);
        notifyAll();
    }

    public synchronized void onGetTagsId(List<EPC> epcs) {
        tags.addAll(epcs);
        notifyAll();
    }

    public synchronized void onDecodeComplete(DecodeInfo info) {
        barcodes.add(info.barcode);
        notifyAll();
    }

    /** Waits up to 10 s for the condition; true once it holds. */
    synchronized boolean await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // wait releases the monitor so callbacks can add entries. The 100 ms limit means
            // conditions that no callback signals, such as UhfReader.serverSocket becoming
            // non-null, are still rechecked.
            wait(100);
        }
        // Rechecks once more so a condition that became true exactly at the deadline still counts.
        return condition.getAsBoolean();
    }

    synchronized int lastStatus() {
        // Returns MIN_VALUE when nothing has arrived, so it never matches a real status such as 0
        // or -1.
        return status.isEmpty() ? Integer.MIN_VALUE : status.get(status.size() - 1);
    }
}
