package com.brivavio.sled;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * Stand-in for the USB wire to the sled stand-in, named in robolectric.properties: a bulk transfer to the OUT
 * endpoint hands the reader's packets to the attached Sled, one from the IN endpoint takes the sled's answers
 * (0 bytes once the timeout passes with none).
 */
@Implements(UsbDeviceConnection.class)
public class ShadowSledUsbConnection extends ShadowUsbDeviceConnection {
    static Sled attached;

    private PipedOutputStream toSled;
    private PipedInputStream fromSled;

    @Implementation
    @Override
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        try {
            toSled = new PipedOutputStream();
            fromSled = new PipedInputStream(4096);
            attached.serve(new PipedInputStream(toSled), new PipedOutputStream(fromSled), false);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        try {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                toSled.write(buffer, offset, length);
                return length;
            }
            long end = System.currentTimeMillis() + timeout;
            while (fromSled.available() == 0 && System.currentTimeMillis() < end) {
                Thread.sleep(2);
            }
            // When the timeout passes with nothing to read, this returns 0, unlike Android's
            // bulkTransfer, which returns a negative value on timeout.
            return fromSled.read(buffer, offset, Math.min(length, fromSled.available()));
        } catch (IOException | InterruptedException e) {
            return -1;
        }
    }
}
