package com.brivavio.uhf;

import android.bluetooth.BluetoothDevice;

import java.util.List;

/**
 * What an app hands to UhfDevice.registerUhfCallback to hear from the sled.
 */
public interface UhfCallback {
    void onGetBtInfo(BluetoothDevice device);

    /**
     * Over Bluetooth the tests see 0 and -1; over USB they see 1 on open and -3 on close.
     */
    void onGetConnectStatus(int status);

    void onGetScanKeyMode(int mode);

    void onGetTagsId(List<EPC> epcs);

    void onDecodeComplete(DecodeInfo info);
}
