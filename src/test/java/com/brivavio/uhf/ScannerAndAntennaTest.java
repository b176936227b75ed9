/*
 * Covers the barcode scanner and the antenna check. Live scans reach onDecodeComplete. Offline
 * barcodes are counted, uploaded through the same callback and then cleared. The channel report
 * from IOControl is checked for both a good antenna and a poor one set with returnLoss.
 */
package com.brivavio.uhf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class ScannerAndAntennaTest extends SledTestBase {

    @Test
    public void scanDecodesTheBarcodeInFrontOfTheScanner() throws Exception {
        sled.barcode("4006381333931");
        connect();
        uhf.startScan();
        assertTrue(events.await(() -> !events.barcodes.isEmpty()));
        uhf.stopScan();
        assertEquals(Collections.singletonList("4006381333931"), events.barcodes);
    }

    @Test
    public void offlineBarcodesCountUploadAndClear() throws Exception {
        sled.barcode("PALLET-0001");
        sled.scanOffline();
        sled.barcode("https://brivavio.example/p/17");
        sled.scanOffline();
        connect();
        assertEquals(2, uhf.getOffLineBarcodeCount());
        assertTrue(uhf.getOffLineBarcode(0));
        // Waits for mode 3 on onGetScanKeyMode before stopping. TagsTest sees the same mode during
        // the offline tag upload.
        assertTrue(events.await(() -> events.modes.contains(3)));
        assertTrue(uhf.stopGetOffLineBarcode());
        assertEquals(Arrays.asList("PALLET-0001", "https://brivavio.example/p/17"), events.barcodes);
        assertTrue(uhf.clearOffLineBarcode());
        assertEquals(0, uhf.getOffLineBarcodeCount());
    }

    @Test
    public void antennaCheckListsEachChannel() throws Exception {
        connect();
        byte[] out = new byte[2048];
        // IOControl returns 1800 and fills out with '#'-separated text: 50 channel entries of four
        // comma-separated fields, then one final flag.
        assertEquals(1800, uhf.IOControl(UhfDevice.PARAMETER_TAG_FRELOSSLIST, null, 0, out, out.length));
        // trim strips the zero bytes left in the 2048-byte buffer after the text, since
        // String.trim removes characters up to U+0020.
        String[] channels = new String(out).trim().split("#");
        assertEquals(51, channels.length);
        assertEquals("902750,-20.0,1.22,1", channels[0]);
        // Entries step 500 apart, so index 49 is 902750 + 49 × 500 = 927250 and index 10 is
        // 907750.
        assertEquals("927250,-20.0,1.22,1", channels[49]);
        assertEquals("1", channels[50]);
    }

    @Test
    public void antennaCheckEndsInZeroOverVswrOneAndAHalfAndRefusesOtherCodes() throws Exception {
        sled.returnLoss(10, 100);
        connect();
        byte[] out = new byte[2048];
        assertEquals(1800, uhf.IOControl(UhfDevice.PARAMETER_TAG_FRELOSSLIST, null, 0, out, out.length));
        String[] channels = new String(out).trim().split("#");
        assertEquals("907750,-10.0,1.92,1", channels[10]);
        // Channel 10 now reads -10.0 with ratio 1.92, and the final flag turns from 1 to 0.
        assertEquals("0", channels[50]);
        // Code 34, which is not PARAMETER_TAG_FRELOSSLIST, returns -1.
        assertEquals(-1, uhf.IOControl(34, null, 0, out, out.length));
    }
}
