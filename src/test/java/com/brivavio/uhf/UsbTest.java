/*
 * Covers the USB link. openUsb succeeds only with an attached, permitted sled, commands run over
 * it, and the link ends on closeUsb or on detach. Opening and closing report 1 and -3 through the
 * same onGetConnectStatus that Bluetooth uses, and after a close getPower falls back to -1.
 */
package com.brivavio.uhf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import java.util.Arrays;

import org.junit.Test;

public class UsbTest extends SledTestBase {

    @Test
    public void usbLinkOpensCarriesCommandsAndCloses() throws Exception {
        sled.attachUsb(true);
        assertTrue(uhf.openUsb());
        // Reading 27.0 shows commands travel over USB without any Bluetooth connect.
        assertEquals(27.0f, uhf.getPower(), 0.001f);
        uhf.closeUsb();
        assertEquals(Arrays.asList(1, -3), events.status);
    }

    @Test
    public void startsAndSetsFailWhenTheSledGoesSilent() throws Exception {
        sled.attachUsb(true);
        assertTrue(uhf.openUsb());
        sled.loseLink();
        // Once the sled goes silent, starts and sets return false.
        assertFalse(uhf.inventoryStart());
        assertFalse(uhf.inventorySelectStart(new byte[]{0x33, (byte) 0xB2}, 2, 2));
        assertFalse(uhf.setFilterCond(new FilterCond()));
        assertFalse(uhf.getOffLineTags(0));
        assertFalse(uhf.getOffLineBarcode(0));
    }

    @Test
    public void usbRefusedWithoutASledOrPermissionAndClosedOnDetach() throws Exception {
        assertFalse(uhf.openUsb());
        sled.attachUsb(false);
        assertFalse(uhf.openUsb());
        // The refused open leaves a permission-request PendingIntent. With FLAG_NO_CREATE,
        // getBroadcast returns it only if it exists, and null otherwise.
        assertNotNull(PendingIntent.getBroadcast(context, 0, new Intent("com.brivavio.connnect.USB_PERMISSION"),
                PendingIntent.FLAG_NO_CREATE));
        sled.attachUsb(true);
        assertTrue(uhf.openUsb());
        sled.detachUsb();
        // Runs pending main-looper work so the detach takes effect before the status and power
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(1, -3), events.status);
        assertEquals(-1f, uhf.getPower(), 0f);
    }
}
