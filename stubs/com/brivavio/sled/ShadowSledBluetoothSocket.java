package com.brivavio.sled;

import android.bluetooth.BluetoothSocket;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * Stand-in for the phone's Bluetooth socket, named in robolectric.properties: as on a phone, close() ends the
 * stream that the reader reads, and a read that finds the stream's end throws IOException.
 */
@Implements(BluetoothSocket.class)
public class ShadowSledBluetoothSocket extends ShadowBluetoothSocket {
    private final InputStream in = new FilterInputStream(super.getInputStream()) {
        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int read = super.read(b, off, len);
            if (read < 0) {
                throw new IOException("bt socket closed");
            }
            return read;
        }
    };

    @Implementation
    @Override
    protected InputStream getInputStream() {
        return in;
    }

    @Implementation
    @Override
    protected void close() throws IOException {
        super.close();
        getInputStreamFeeder().close();
    }
}
