package com.brivavio.uhf;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Talks to the UHF sled over Bluetooth SPP or USB and reports results to the registered callbacks.
 */
public class UhfReader {
    /**
     * Application context stored by the first getInstance call. Every system-service lookup and
     * the receiver registration go through it, and because it is the application context it
     * outlives any one activity that passed it in.
     */
    private static Context appContext;

    /**
     * Service handle used once in the constructor to reach the adapter; discovery, outgoing
     * connects and the accept listener all go through bluetoothAdapter afterwards.
     */
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;

    /**
     * Listening socket created by AcceptThread. AcceptThread.cancel closes it to break a blocked
     * accept call, so it must stay reachable from outside the thread.
     */
    public BluetoothServerSocket serverSocket = null;
    /**
     * Current RFCOMM socket, set by ConnectThread on an outgoing link or by AcceptThread when the
     * sled connects in; outStream and inStream are taken from whichever set it last.
     */
    private BluetoothSocket btSocket;

    /**
     * Broadcast actions btReceiver listens for: discovery, ACL, bond, scan-mode, adapter-state,
     * pairing, USB attach and detach, and the private USB permission answer. It is only registered
     * once registerCallback runs.
     */
    IntentFilter intentFilter;

    /**
     * Bluetooth output used by sendPacket whenever usbConnected is false. While it is null and USB
     * is down, sendPacket builds the frame but writes nothing.
     */
    private OutputStream outStream;
    /**
     * Bluetooth input read by ReceiveThread; an IOException from it is how a dropped link is
     * noticed.
     */
    private InputStream inStream;
    /**
     * Loop flag for ReceiveThread. It is set true just before each new ReceiveThread starts and
     * cleared by disconnect, startAcceptThread and closeUsb, which lets the thread end once its
     * current read returns.
     */
    private boolean running = true;
    /**
     * Gathers raw bytes across reads until they start with 0x55 and end with 0xAA. Only
     * ReceiveThread writes it, and parseResponses reads it in place on that same thread.
     */
    byte[] rxBuf = new byte[BUF_SIZE];
    /**
     * Single-slot mailbox for the latest reply frame: parseResponses copies a whole frame here
     * under lock and the waiting command reads it after waking. Its 270 bytes hold a frame with up
     * to 256 payload bytes (13 + 256 = 269), which matches the 256 limit parseResponses applies
     * before copying.
     */
    byte[] respBuf = new byte[EPC_BUF_SIZE];
    /**
     * Separate mailbox for RSP_IO_CONTROL frames, which may carry up to 1800 payload bytes; only
     * ioControl reads it, so a diagnostic reply never overwrites respBuf.
     */
    byte[] ioRespBuf = new byte[RESP_BUF_SIZE];
    /**
     * Single receiver instance, so the same object can be registered and later unregistered.
     */
    private BtReceiver btReceiver;

    /**
     * Lazily created singleton returned by getInstance.
     */
    private static UhfReader instance;

    /**
     * Set by ConnectThread or AcceptThread once streams exist, cleared by disconnect and
     * startAcceptThread. Together with usbConnected it gates every command method; volatile
     * because several threads read and write it without holding lock.
     */
    public volatile boolean btConnected = false;
    /**
     * Set by openUsb after the interface is claimed and cleared by closeUsb. ReceiveThread and
     * sendPacket pick the USB path while it is true, and HeartbeatThread loops only while it stays
     * true.
     */
    public volatile boolean usbConnected = false;
    /**
     * Marks a user-started disconnect: while true, a failing Bluetooth read does not start
     * AcceptThread. disconnect raises it and only a successful ConnectThread clears it.
     */
    public volatile boolean disconnecting = false;
    /**
     * Raised by the inventory-start, select-start and upload-start replies, cleared by the stop
     * and upload-end replies and by disconnect. Continuous-inventory tags reach listeners only
     * while it is true, and many commands return early while it is set.
     */
    public volatile boolean tagReporting = false;
    /**
     * Tells parseResponses to copy RSP_INV_ONCE frames into respBuf and wake inventoryOnce;
     * outside that call such frames only go to listeners.
     */
    public volatile boolean singleInventory = false;
    /**
     * Keeps DiscoveryThread polling; stopDiscovery clears it.
     */
    public volatile boolean discovering = false;

    /**
     * Reader for the active link; replaced each time a link comes up and joined by closeUsb.
     */
    ReceiveThread receiveThread = null;
    AcceptThread acceptThread = null;
    /**
     * Started only by openUsb and joined by closeUsb.
     */
    HeartbeatThread heartbeatThread = null;
    Thread workerThread = null;
    DiscoveryThread discoveryThread;
    ConnectThread connectThread;

    /**
     * Obtained in openUsb; used for the device list, permission checks and openDevice.
     */
    public UsbManager usbManager;
    /**
     * Device matched by vendor and product id in openUsb, or delivered with a permission answer in
     * btReceiver.
     */
    private UsbDevice usbDevice = null;
    /**
     * Open connection used for both bulk directions; closed in closeUsb after both worker threads
     * have ended.
     */
    private UsbDeviceConnection usbConnection = null;
    /**
     * Broadcast PendingIntent given to requestPermission; the answer comes back as
     * ACTION_USB_PERMISSION.
     */
    private PendingIntent permissionIntent;
    /**
     * Bulk endpoints of interface 1, sorted by direction in openUsb: epOut carries sendPacket
     * frames and epIn feeds ReceiveThread.
     */
    UsbEndpoint epOut;
    UsbEndpoint epIn;

    private static final String LOG_TAG = "UHFService";
    /**
     * Well-known Serial Port Profile service UUID, used both for the outgoing socket and for the
     * service advertised by the listening socket.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Private action for the permission PendingIntent; it is part of intentFilter so btReceiver
     * receives the user's answer.
     */
    private static final String ACTION_USB_PERMISSION = "com.brivavio.connnect.USB_PERMISSION";

    /**
     * Address from the last accepted connect call; ConnectThread connects to it and connect
     * compares against it to skip reconnecting to the same sled.
     */
    private static String bluetoothAddress;
    /**
     * Connect timeout in ms as last passed to connect, capped at 10000.
     */
    private int connectTimeout = 10000;
    /**
     * Discovery length in ms as passed to startDiscovery, capped at 10000, polled by
     * DiscoveryThread.
     */
    private int discoveryTimeout;

    /**
     * Size of rxBuf; an accumulated read of this many bytes or more is discarded as a lost frame.
     */
    public static final int BUF_SIZE = 1024 * 2;
    /**
     * Size of send and decode buffers; 256 + 14 leaves room for a 256-byte payload plus the 13
     * bytes of framing.
     */
    public static final int EPC_BUF_SIZE = 256 + 14;
    /**
     * Size of ioRespBuf, large enough for the 1800-byte payload limit on RSP_IO_CONTROL frames.
     */
    public static final int RESP_BUF_SIZE = 1024 * 2;
    /**
     * Reply wait in ms for most command methods; getSledParam waits 1000 ms, inventoryStop 4000
     * ms, ioControl 3000 ms and inventoryOnce the caller's timeout.
     */
    public static final int CONNECT_TIMEOUT_MS = 1200;

    /**
     * Values passed to onGetScanKeyMode when parseResponses sees the matching frame. A 4-byte stop
     * reply also passes a 16-bit value from its payload through the same callback, so listeners
     * can see numbers outside this set.
     */
    public static final int MODE_INV_STOP = 0;
    public static final int MODE_INV_START = 1;
    public static final int MODE_UPLOAD_START = 2;
    public static final int MODE_UPLOAD_END = 3;
    public static final int MODE_INV_ONCE = 4;
    public static final int MODE_SELECT_START = 5;

    /**
     * Codes delivered through onGetConnectStatus: ERR_NONE when a Bluetooth link or bond is up,
     * ERR_NOT_FOUND when a link fails, drops or a bond is removed, ERR_FAIL after closeUsb.
     */
    public static final int ERR_NONE = 0;
    public static final int ERR_TIMEOUT = -2;
    public static final int ERR_FAIL = -3;
    public static final int ERR_NOT_FOUND = -1;

    /**
     * Shares onGetConnectStatus with the ERR_ codes; openUsb reports it when the USB link is
     * ready.
     */
    public static final int STATE_USB_CONNECTED = 1;

    /**
     * Monitor for the request/reply handshake. A command holds it from sending until lock.wait
     * releases it, and parseResponses needs it to store a reply, so a reply cannot be stored
     * before the waiter is waiting.
     */
    private Object lock;
    /**
     * Handshake flag: parseResponses sets it before notify and the woken method clears it after
     * reading the reply. A wait that ends with it still false is treated as a timeout.
     */
    private volatile boolean responseReady = false;
    /**
     * Tracks whether btReceiver is registered, so registerCallback and unregisterCallback register
     * it once and unregister it once.
     */
    private volatile boolean receiverRegistered = false;
    /**
     * CopyOnWriteArrayList so ReceiveThread, the broadcast receiver and the connect threads can
     * iterate while callers add or remove entries; each loop walks a snapshot.
     */
    private List<UhfCallback> callbacks = new CopyOnWriteArrayList<UhfCallback>();

    /**
     * Response codes as parseResponses builds them from frame byte 1 (low) and byte 2 (high). A
     * reply reuses the command's two code bytes, so RSP_INV_ONCE 0x8204 answers a frame sent with
     * cmd[0] = 0x04 and cmd[1] = 0x82. Codes not listed fall to the default branch and count as
     * plain replies.
     */
    public static final short RSP_IGNORED = (short) 0x8501;
    public static final short RSP_INV_TAG = (short) 0x8241;
    public static final short RSP_INV_START = (short) 0x8206;
    public static final short RSP_SELECT_START = (short) 0x820A;
    public static final short RSP_INV_STOP = (short) 0x8208;
    public static final short RSP_TAG_UPLOAD_START = (short) 0x8262;
    public static final short RSP_TAG_UPLOAD_END = (short) 0x8264;
    public static final short RSP_INV_ONCE = (short) 0x8204;
    public static final short RSP_BARCODE = (short) 0x2603;
    public static final short RSP_BARCODE_END = (short) 0x2604;
    public static final short RSP_BARCODE_UPLOAD_START = (short) 0x8724;
    public static final short RSP_BARCODE_UPLOAD_END = (short) 0x8726;
    public static final short RSP_DISCONNECT = (short) 0x8098;
    public static final short RSP_HEARTBEAT = (short) 0x80D0;
    public static final short RSP_IO_CONTROL = (short) 0x8187;

    /**
     * Lazy singleton. The first caller's context is reduced to its application context before the
     * constructor runs, because the constructor reads appContext; later calls ignore their
     * argument.
     */
    public static UhfReader getInstance(Context context) {
        if (instance == null) {
            appContext = context.getApplicationContext();
            instance = new UhfReader();
        }
        return instance;
    }

    /**
     * Only prepares state: the adapter, the receiver and its filter. Nothing is registered,
     * scanned or connected until registerCallback, startDiscovery, connect or openUsb is called.
     */
    private UhfReader() {
        lock = new Object();
        bluetoothManager = (BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        btReceiver = new BtReceiver();
        intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        intentFilter.addAction(ACTION_USB_PERMISSION);
    }

    /**
     * Adds a callback once, ignoring duplicates, and registers btReceiver on the first call, so
     * discovery results, bond changes and USB events only flow once at least one listener exists.
     */
    public void registerCallback(UhfCallback callback) {
        synchronized (lock) {
            if (!callbacks.contains(callback)) {
                callbacks.add(callback);
                Log.d(LOG_TAG, "******add callback");
            }
        }
        // Checked outside lock; receiverRegistered is volatile, and the flag is set right after
        // registration so a second call skips it.
        if (!receiverRegistered) {
            Log.d(LOG_TAG, "******register BT");
            appContext.registerReceiver(btReceiver, intentFilter);
            receiverRegistered = true;
        }
    }

    /**
     * Removes the callback and, when none remain, unregisters btReceiver so a later
     * registerCallback registers it again. Removing an absent callback changes nothing, and the
     * receiver stays registered while any callback is left.
     */
    public void unregisterCallback(UhfCallback callback) {
        synchronized (lock) {
            callbacks.remove(callback);
            Log.d(LOG_TAG, "******remove callback");
        }
        if (receiverRegistered && callbacks.size() == 0) {
            Log.d(LOG_TAG, "******unregister BT");
            appContext.unregisterReceiver(btReceiver);
            receiverRegistered = false;
        }
    }


    /**
     * Returns false without side effects when Bluetooth is off. Otherwise it caps the timeout at
     * 10000 ms (15000 becomes 10000), hands the scan to DiscoveryThread and returns before any
     * device is found; results come in as onGetBtInfo calls from btReceiver.
     */
    public boolean startDiscovery(int timeout) {
        if (!bluetoothAdapter.isEnabled()) {
            return false;
        }
        if (timeout > 10000) {
            timeout = 10000;
        }
        discoveryTimeout = timeout;
        discovering = true;
        discoveryThread = new DiscoveryThread();
        discoveryThread.start();
        return true;
    }

    /**
     * Clearing discovering ends DiscoveryThread's poll within about 200 ms; the adapter scan
     * itself is cancelled here at once rather than by the thread.
     */
    public void stopDiscovery() {
        discovering = false;
        bluetoothAdapter.cancelDiscovery();
    }

    /**
     * Runs one scan and polls every 200 ms until stopDiscovery clears discovering or
     * discoveryTimeout passes, cancelling the scan on timeout; a 3000 ms timeout means about 15
     * wake-ups. Devices are not handled here: they arrive as ACTION_FOUND broadcasts in
     * btReceiver.
     */
    private class DiscoveryThread extends Thread {
        @Override
        public void run() {
            // A scan already running is cancelled first, so the new one and its timeout both start
            // from this moment.
            if (bluetoothAdapter.isDiscovering()) {
                bluetoothAdapter.cancelDiscovery();
            }
            bluetoothAdapter.enable();
            bluetoothAdapter.startDiscovery();
            Log.d(LOG_TAG, "******startDiscovery");
            // elapsedRealtime is monotonic, so changes to the wall clock do not shorten or stretch
            // the timeout.
            long start_time = SystemClock.elapsedRealtime();

            while (discovering) {
                long current_time = SystemClock.elapsedRealtime();
                if ((current_time - start_time) > discoveryTimeout) {
                    Log.e(LOG_TAG, "Search timeout");
                    bluetoothAdapter.cancelDiscovery();
                    break;
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Handles the broadcasts in intentFilter: filters discovery results by address prefix, turns
     * bond changes into onGetConnectStatus codes, closes a USB link on detach and records the
     * device named in a permission answer. ACL, pairing and attach events are only logged or
     * ignored.
     */
    private class BtReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device;
            String temp;
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // The first 8 characters of a colon-separated address are its first three bytes,
                // e.g. "00:15:83:12:34:56" gives "00:15:83"; only devices with that prefix are
                // passed to onGetBtInfo.
                temp = device.getAddress().substring(0, 8);
                Log.d(LOG_TAG, "******ACTION_FOUND = " + temp);
                if (temp.equals("00:15:83")) {
                    for (UhfCallback callback : callbacks) {
                        callback.onGetBtInfo(device);
                    }
                }
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction())) {
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())) {
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) {
                Log.d(LOG_TAG, "*******ACTION_BOND_STATE_CHANGED");
                device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // BOND_NONE reports ERR_NOT_FOUND, BOND_BONDED reports ERR_NONE after a 200 ms
                // pause, and BOND_BONDING only logs.
                switch (device.getBondState()) {
                    case BluetoothDevice.BOND_NONE:
                        Log.d(LOG_TAG, "*******BOND_NONE");
                        for (UhfCallback callback : callbacks) {
                            callback.onGetConnectStatus(ERR_NOT_FOUND);
                        }
                        break;
                    case BluetoothDevice.BOND_BONDING:
                        Log.d(LOG_TAG, "*******BOND_BONDING");
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        Log.d(LOG_TAG, "*******BOND_BONDED");
                        sleepMs(200);
                        for (UhfCallback callback : callbacks) {
                            callback.onGetConnectStatus(ERR_NONE);
                        }
                        break;
                    default:
                        break;
                }
            } else if (intent.getAction().equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
                Log.d(LOG_TAG, "*******ACTION_PAIRING_REQUEST");
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                Log.d(LOG_TAG, "*******usb ATTACHED");
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                Log.d(LOG_TAG, "*******usb DETACHED");
                // Closing only when connected keeps closeUsb from running its teardown for an
                // unrelated device that was unplugged while no link was open.
                if (usbConnected) {
                    closeUsb();
                }
            } else if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
                // Only records the device and logs a grant; the connection is opened by a later
                // openUsb call, which then finds hasPermission true.
                usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                if (granted) {
                    Log.d(LOG_TAG, "*******usb PERMISSION");
                }
            }
        }
    }

    /**
     * Returns true if USB was already up or opens now. It returns false when no matching device is
     * attached, when openDevice fails, when interface 1 is missing, and when permission is
     * lacking, in which case it asks the user and the caller must call again after the grant. On
     * success it starts ReceiveThread and HeartbeatThread and reports STATE_USB_CONNECTED.
     */
    public boolean openUsb() {
        if (usbConnected) {
            return true;
        }
        usbManager = (UsbManager) appContext.getSystemService(Context.USB_SERVICE);

        HashMap<String, UsbDevice> deviceMap = usbManager.getDeviceList();
        Iterator<UsbDevice> iterator = deviceMap.values().iterator();
        while (iterator.hasNext()) {
            UsbDevice device = iterator.next();
            // Matches one vendor and product id pair given in decimal; the first match ends the
            // search and other attached devices are ignored.
            if ((device.getVendorId() == 6353) && (device.getProductId() == 53250)) {
                Log.d(LOG_TAG, "usb device find : " + device.getDeviceName());
                usbDevice = device;
                break;
            }
        }
        if (usbDevice == null) {
            Log.d(LOG_TAG, "mUsbDevice is null");
            return false;
        }
        if (usbManager.hasPermission(usbDevice)) {
            Log.d(LOG_TAG, "has Permission.");
            usbConnection = usbManager.openDevice(usbDevice);
            if (null == usbConnection) {
                Log.d(LOG_TAG, "usb connection is null");
                return false;
            }
            UsbInterface intf = null;
            Log.d(LOG_TAG, "getInterfaceCount = " + usbDevice.getInterfaceCount());
            // only the second interface carries the data endpoints
            int i = 1;
            // A device with fewer than two interfaces leaves intf null, and the method returns
            // false below.
            if (i < usbDevice.getInterfaceCount()) {
                intf = usbDevice.getInterface(i);
                Log.d(LOG_TAG, "intf name = " + intf.getName());
            }
            if (intf != null) {
                // Passing true asks the system to detach any kernel driver from the interface so
                // bulk transfers reach it.
                usbConnection.claimInterface(intf, true);
                UsbEndpoint ep;
                Log.d(LOG_TAG, "getEndpointCount = " + intf.getEndpointCount());
                for (int j = 0; j < intf.getEndpointCount(); j++) {
                    ep = intf.getEndpoint(j);
                    // Direction 0 is UsbConstants.USB_DIR_OUT; every other endpoint is taken as
                    // input, so with more than two endpoints the last of each direction is kept.
                    if (ep.getDirection() == 0) {
                        epOut = ep;   //write
                        Log.d(LOG_TAG, "epOut.");
                    } else {
                        epIn = ep;
                        Log.d(LOG_TAG, "epIn.");
                    }
                }
                // usbConnected must be set before the threads start: ReceiveThread chooses the USB
                // path from it, and HeartbeatThread exits at once if it is false.
                usbConnected = true;
                running = true;
                receiveThread = new ReceiveThread();
                receiveThread.start();
                heartbeatThread = new HeartbeatThread();
                heartbeatThread.start();
                for (UhfCallback callback : callbacks) {
                    callback.onGetConnectStatus(STATE_USB_CONNECTED);
                }
                return true;
            } else {
                Log.d(LOG_TAG, "intf is null");
                return false;
            }
        } else {
            Log.d(LOG_TAG, "no Permission.");
            // The grant or refusal comes back to btReceiver as ACTION_USB_PERMISSION; this call
            // returns false meanwhile.
            permissionIntent = PendingIntent.getBroadcast(appContext, 0, new Intent(ACTION_USB_PERMISSION), 0);
            if (usbDevice != null) {
                Log.d(LOG_TAG, "request Permission.");
                usbManager.requestPermission(usbDevice, permissionIntent);
            }
        }
        return false;
    }

    /**
     * Sends a 7-byte heartbeat, code 0x80D0, about every five seconds while USB is up: count rises
     * once per one-second sleep and the frame goes out when it reaches 5, so the first leaves
     * roughly 5 s after openUsb. parseResponses drops the echo as RSP_HEARTBEAT. It is sent
     * outside lock and ends within one sleep after usbConnected turns false.
     */
    private class HeartbeatThread extends Thread {
        @Override
        public void run() {
            int count = 0;
            byte[] cmd = {(byte) 0xD0, (byte) 0x80, 0x00, 0x00, 0x00, 0x00, 0x00};
            while (usbConnected) {
                if (count == 5) {
                    sendPacket(cmd, cmd.length);
                    count = 0;
                }
                try {
                    Thread.sleep(1000);
                    count++;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Does nothing unless USB is up. It sends a code 0x80D2 frame and waits 500 ms, then clears
     * running and usbConnected and joins both threads before closing the connection, so neither
     * thread uses usbConnection after close. ReceiveThread may take up to its 1000 ms bulkTransfer
     * timeout to notice. Listeners then get ERR_FAIL.
     */
    public void closeUsb() {
        if (!usbConnected) {
            return;
        }

        byte[] cmd = {(byte) 0xD2, (byte) 0x80, 0x00, 0x00, 0x00, 0x00, 0x00};
        sendPacket(cmd, cmd.length);
        sleepMs(500);
        // Both flags are cleared before the joins, because each thread only exits after seeing its
        // flag false.
        running = false;
        usbConnected = false;
        try {
            if (heartbeatThread != null) {
                heartbeatThread.join();
                Log.d(LOG_TAG, "*******HeartbeatThread exit.");
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        heartbeatThread = null;

        try {
            if (receiveThread != null) {
                receiveThread.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        receiveThread = null;
        usbConnection.close();
        for (UhfCallback callback : callbacks) {
            callback.onGetConnectStatus(ERR_FAIL);
        }
        Log.d(LOG_TAG, "*******USB Close.");
    }

    /**
     * Starts an outgoing Bluetooth connection on ConnectThread and returns at once; the result
     * arrives through onGetConnectStatus. When already connected to the same address it only
     * repeats ERR_NONE. The address must be 17 characters, the "AA:BB:CC:DD:EE:FF" form; other
     * lengths and a disabled adapter return without any callback.
     */
    public void connect(String address, int timeout) {
        if (btConnected && address.equals(bluetoothAddress)) {
            for (UhfCallback callback : callbacks) {
                callback.onGetConnectStatus(ERR_NONE);
            }
            return;
        }

        if ((address.isEmpty()) || (address == null) || (address.length() != 17)) {
            return;
        }

        if (!bluetoothAdapter.isEnabled()) {
            return;
        }
        bluetoothAddress = address;
        // Capped at 10000 ms like the discovery timeout; the result is stored in connectTimeout.
        if (timeout > 10000) {
            timeout = 10000;
        }
        connectTimeout = timeout;
        connectThread = new ConnectThread();
        connectThread.start();
    }

    /**
     * Does the blocking RFCOMM connect off the caller's thread. On failure the socket is dropped
     * and listeners get ERR_NOT_FOUND; on success the streams are taken, flags set, ReceiveThread
     * started and ERR_NONE reported, then any listening AcceptThread is shut down because a link
     * now exists.
     */
    private class ConnectThread extends Thread {
        @Override
        public void run() {
            Log.d(LOG_TAG, "*****ConnectThread begin");
            BluetoothDevice remoteDevice = bluetoothAdapter.getRemoteDevice(bluetoothAddress);
            try {

                btSocket = remoteDevice.createRfcommSocketToServiceRecord(SPP_UUID);
            } catch (IOException e) {
                e.printStackTrace();
            }

            Log.d(LOG_TAG, "*****ConnectThread connect begin");

            // Establish the Bluetooth socket connection.
            try {
                // Blocks until the link is up or fails; cancel closing the socket from another
                // thread makes it throw and takes the failure path.
                btSocket.connect();
            } catch (IOException e) {
                Log.e(LOG_TAG, "ConnectThread err");
                e.printStackTrace();
                btSocket = null;
                for (UhfCallback callback : callbacks) {
                    callback.onGetConnectStatus(ERR_NOT_FOUND);
                }
                return;
            }

            if (btSocket == null) {
                Log.d(LOG_TAG, "**fxd***serverconnect");
                return;
            }
            try {
                outStream = btSocket.getOutputStream();
                inStream = btSocket.getInputStream();
            } catch (IOException e) {
                e.printStackTrace();
            }
            Log.d(LOG_TAG, "*****ConnectThread");
            // The flags are set before ReceiveThread starts so its loop runs and reads from
            // inStream rather than USB; clearing disconnecting lets a later read failure fall back
            // to listening again.
            running = true;
            btConnected = true;
            disconnecting = false;
            receiveThread = new ReceiveThread();
            receiveThread.start();
            for (UhfCallback callback : callbacks) {
                callback.onGetConnectStatus(ERR_NONE);
            }
            if (acceptThread != null) {
                acceptThread.cancel();
                acceptThread = null;
            }
            Log.d(LOG_TAG, "*****ConnectThread end");
        }

        /**
         * Closing the socket aborts a connect still in progress or ends an open link; close errors
         * are only logged.
         */
        public void cancel() {
            try {
                if (btSocket != null) {
                    btSocket.close();
                }
            } catch (IOException e) {
                Log.e(LOG_TAG, "connect cancel err");
            }
        }
    }

    /**
     * Waits for the sled to connect to this phone: it advertises an insecure RFCOMM service under
     * the SPP UUID and blocks in accept, repeating while accept returns null. On a connection it
     * takes the streams, starts ReceiveThread and reports ERR_NONE. If listening fails or cancel
     * closes the server socket, localBluetoothSocket stays null and the thread returns with no
     * callback.
     */
    private class AcceptThread extends Thread {
        @Override
        public void run() {
            BluetoothSocket localBluetoothSocket = null;
            Log.d(LOG_TAG, "*****AcceptThread begin");
            try {
                serverSocket = bluetoothAdapter.listenUsingInsecureRfcommWithServiceRecord("brivavio", SPP_UUID);
                do {
                    localBluetoothSocket = serverSocket.accept();
                } while (localBluetoothSocket == null);
            } catch (Exception e) {
                Log.d(LOG_TAG, "*****AcceptThread fail");
                e.printStackTrace();
            }

            Log.d(LOG_TAG, "*****serverconnect111111");
            // Replaces btSocket even with null, so after a failed accept the field no longer
            // points at the previous socket.
            btSocket = localBluetoothSocket;
            if (btSocket == null) {
                Log.d(LOG_TAG, "**fxd**Accept*serverconnect");
                return;
            }
            try {
                outStream = btSocket.getOutputStream();
                inStream = btSocket.getInputStream();
            } catch (IOException e) {
                e.printStackTrace();
            }
            Log.d(LOG_TAG, "*****serverconnect22222");
            // running must be true before the new ReceiveThread starts, because startAcceptThread
            // cleared it.
            running = true;
            btConnected = true;
            receiveThread = new ReceiveThread();
            receiveThread.start();

            for (UhfCallback callback : callbacks) {
                callback.onGetConnectStatus(ERR_NONE);
            }
            Log.d(LOG_TAG, "*****AcceptThread  end");
        }

        /**
         * Closing the server socket makes a blocked accept throw, which ends run without a
         * callback.
         */
        public void cancel() {
            try {
                if (serverSocket != null) {
                    serverSocket.close();
                }
            } catch (IOException e) {
                Log.e(LOG_TAG, "Accept cancel err");
            }
        }
    }

    /**
     * User-started teardown. With a link up it raises disconnecting first, so a read failure
     * afterwards does not start AcceptThread, then sends a code 0x8098 frame and gives it 500 ms.
     * Flags are cleared, pending connect and accept threads cancelled, and listeners get
     * ERR_NOT_FOUND even when nothing was connected. USB is handled only by closeUsb, and
     * disconnecting stays true until ConnectThread next succeeds.
     */
    public void disconnect() {
        if (btConnected) {
            disconnecting = true;
            byte[] cmd = {(byte) 0x98, (byte) 0x80, 0x00, 0x00, 0x00, 0x00, 0x00};
            sendPacket(cmd, cmd.length);
            sleepMs(500);
        }
        btConnected = false;
        running = false;
        tagReporting = false;
        // Cancelling ConnectThread closes btSocket, which makes a blocked read in ReceiveThread
        // throw and end that thread.
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }
        if (acceptThread != null) {
            acceptThread.cancel();
            acceptThread = null;
        }

        for (UhfCallback callback : callbacks) {
            callback.onGetConnectStatus(ERR_NOT_FOUND);
        }
        Log.d(LOG_TAG, "disconnect success");
    }

    /**
     * Called by ReceiveThread when a Bluetooth read fails: marks the link down, stops tag
     * reporting, reports ERR_NOT_FOUND and cancels any old listener. A new AcceptThread starts
     * only when the drop did not come from disconnect, so the sled can reconnect on its own.
     */
    public void startAcceptThread() {
        btConnected = false;
        running = false;
        tagReporting = false;
        for (UhfCallback callback : callbacks) {
            callback.onGetConnectStatus(ERR_NOT_FOUND);
        }
        if (acceptThread != null) {
            acceptThread.cancel();
            acceptThread = null;
        }
        if (!disconnecting) {
            Log.d(LOG_TAG, "*******start AcceptThread");
            acceptThread = new AcceptThread();
            acceptThread.start();
        }
    }

    /**
     * Reads from whichever link is up and rebuilds frames in rxBuf. Each read appends at
     * total_readed; once the buffer starts with 0x55 and its last byte so far is 0xAA it is parsed
     * and reset. Reads of 6 and then 7 bytes of a 13-byte heartbeat give 6 (last byte not 0xAA,
     * keep reading) and then 13 (ends in 0xAA, parsed).
     */
    private class ReceiveThread extends Thread {
        @Override
        public void run() {
            int total_readed = 0;
            int have_readed = 0;
            while (running) {
                try {
                    // The link is chosen per read from usbConnected, so the same loop serves USB
                    // and Bluetooth.
                    if (usbConnected) {
                        Log.d(LOG_TAG, "*****usb = true");
                        // bulkTransfer waits at most 1000 ms, so on USB the loop rechecks running
                        // at least once a second; the Bluetooth read blocks until data arrives or
                        // the socket fails.
                        have_readed = usbConnection.bulkTransfer(epIn, rxBuf, total_readed, rxBuf.length - total_readed, 1000);
                        Log.d(LOG_TAG, "*****usb have_readed = " + have_readed);
                    } else {
                        try {
                            have_readed = inStream.read(rxBuf, total_readed, rxBuf.length - total_readed);
                            Log.d(LOG_TAG, "*****bt have_readed = " + have_readed);
                        } catch (IOException localIOException) {
                            Log.e(LOG_TAG, "IO disconnected", localIOException);
                            if (!disconnecting) {
                                startAcceptThread();
                            }
                            return;
                        }
                    }
                    // A negative count, such as -1 from a failed transfer or end of stream, can
                    // bring the total to zero or below, which the else branch below treats as lost
                    // data.
                    total_readed = total_readed + have_readed;
                    // Totals of BUF_SIZE or more, or of zero or less, discard the buffer: the
                    // 2048-byte rxBuf is full or nothing usable was read.
                    if ((total_readed < BUF_SIZE) && (total_readed > 0)) {
                        if ((rxBuf[0] & 0xFF) == 0x55) {
                            if ((rxBuf[total_readed - 1] & 0xFF) == 0xAA) {
                                // Frames are parsed on this thread, so every callback fired by
                                // parseResponses runs here and delays the next read until it
                                // returns.
                                parseResponses(rxBuf, total_readed);
                                Thread.sleep(10);
                                // Resetting both counters makes the next read start again at
                                // rxBuf[0].
                                total_readed = 0;
                                have_readed = 0;
                            }
                        } else {
                            // A first byte other than 0x55 means the stream is out of step;
                            // everything gathered is dropped and reading resumes after 30 ms.
                            Log.d(LOG_TAG, "*****lost");
                            Thread.sleep(30);
                            total_readed = 0;
                            have_readed = 0;
                        }
                    } else {
                        Log.d(LOG_TAG, "*****lost");
                        Thread.sleep(30);
                        total_readed = 0;
                        have_readed = 0;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Log.d(LOG_TAG, "*****ReceiveThread exit");
        }
    }

    /**
     * Walks the frames packed in buf from offset 0, each 13 + payload-length bytes long, and
     * dispatches on the 16-bit code. Replies are copied whole into respBuf or ioRespBuf under
     * lock, with responseReady set and one waiter notified; continuous-inventory tags are gathered
     * into epcs and delivered together after the loop; barcode and single-inventory frames go to
     * listeners at once. Returns the offset where it stopped, or 0 when a length check fails,
     * which abandons the rest of the buffer.
     */
    private int parseResponses(byte[] buf, int len) {
        short cmd;
        int datalenth = 0;
        List<EPC> epcs = new ArrayList<EPC>();
        int i;

        // A byte other than 0x55 where a frame should start ends the walk; with frames of 13 and
        // 20 bytes, i goes 0, 13, 33 and stops at len 33.
        for (i = 0; i < len; ) {
            if (buf[i] != 0x55) {
                break;
            }
            // Byte 1 is the low half and byte 2 the high half: bytes 41 82 give 0x8241,
            // RSP_INV_TAG.
            cmd = (short) ((short) ((short) (buf[i + 2] & 0xFF) << 8) | (short) (buf[i + 1] & 0xFF));
            switch (cmd) {
                // Heartbeat echoes have no payload and wake nobody; the walk moves on 13 bytes.
                case RSP_HEARTBEAT:
                    datalenth = 0;
                    break;
                case RSP_IO_CONTROL:
                    synchronized (lock) {
                        Arrays.fill(ioRespBuf, (byte) 0x00);
                        // Payload length is a little-endian 32-bit field at bytes 4..7: 10 00 00
                        // 00 gives 16, and the frame spans 16 + 13 = 29 bytes.
                        datalenth = (int) ((int) (buf[i + 4] & 0xff)
                                | (int) (((buf[i + 5] & 0xff) << 8))
                                | (int) (((buf[i + 6] & 0xff) << 16))
                                | (int) ((buf[i + 7] & 0xff) << 24));
                        // IO control replies may carry up to 1800 payload bytes, far above the 256
                        // allowed in the other branches, which is why they go into the 2048-byte
                        // ioRespBuf.
                        if ((datalenth > 1800) || (datalenth < 0)) {
                            Log.i(LOG_TAG, "*****package too larger len = " + datalenth);
                            return 0;
                        }
                        System.arraycopy(buf, i, ioRespBuf, 0, datalenth + 13);
                        responseReady = true;
                        lock.notify();
                    }
                    break;
                case RSP_INV_ONCE:
                    synchronized (lock) {
                        datalenth = (int) ((int) (buf[i + 4] & 0xff)
                                | (int) (((buf[i + 5] & 0xff) << 8))
                                | (int) (((buf[i + 6] & 0xff) << 16))
                                | (int) ((buf[i + 7] & 0xff) << 24));
                        // This check allows up to 256; the tag check below narrows the accepted
                        // payload to 67 bytes.
                        if ((datalenth > 256) || (datalenth < 0)) {
                            Log.i(LOG_TAG, "*****package too larger len = " + datalenth);
                            return 0;
                        }
                        // The frame is copied to wake inventoryOnce only while that call is
                        // waiting; otherwise the tag is just reported to listeners below.
                        if (singleInventory) {
                            Arrays.fill(respBuf, (byte) 0x0e);
                            System.arraycopy(buf, i, respBuf, 0, datalenth + 13);
                            responseReady = true;
                            lock.notify();
                        }
                        // Tag payload layout: byte 8 EPC length, 9 RSSI as a signed byte, 10..11
                        // read count little-endian, 12 PC flag, then the EPC from byte 13. An EPC
                        // length over 62 or a payload over 67 bytes stops parsing.
                        EPC epc = new EPC();
                        epc.len = buf[i + 8];
                        epc.rssi = buf[i + 9];
                        epc.count = (int) ((int) (buf[i + 10] & 0xff)
                                | (int) (((buf[i + 11] & 0xff) << 8)));
                        epc.isPC = buf[i + 12];
                        if ((epc.len > 62) || (epc.len < 0) || (datalenth > 67) || (datalenth < 0)) {
                            Log.i(LOG_TAG, "*****epc too larger epclen = " + epc.len + ",datalenth = " + datalenth);
                            return 0;
                        }
                        System.arraycopy(buf, (i + 13), epc.id, 0, epc.len);
                        Log.i(LOG_TAG, "**once***epclen = " + epc.len + " epc.rssi = " + epc.rssi + " epc.count = " + epc.count
                                + " epc.ispc = " + epc.isPC + " epc.id =" + epc.id[0]);
                        epcs.add(epc);
                    }
                    // For each single-inventory frame, listeners get
                    // onGetScanKeyMode(MODE_INV_ONCE) first and then the list of tags gathered so
                    // far in this buffer.
                    for (UhfCallback callback : callbacks) {
                        callback.onGetScanKeyMode(MODE_INV_ONCE);
                    }
                    for (UhfCallback callback : callbacks) {
                        callback.onGetTagsId(epcs);
                    }
                    break;
                // Tag and barcode upload starts share one branch: the reply wakes the requester,
                // and tagReporting turns on so later RSP_INV_TAG frames reach the listeners.
                case RSP_TAG_UPLOAD_START:
                case RSP_BARCODE_UPLOAD_START:
                    synchronized (lock) {
                        // Filling with 0x0e first means any byte past the new frame holds 0x0e
                        // instead of an older reply's data.
                        Arrays.fill(respBuf, (byte) 0x0e);
                        datalenth = (int) ((int) (buf[i + 4] & 0xff)
                                | (int) (((buf[i + 5] & 0xff) << 8))
                                | (int) (((buf[i + 6] & 0xff) << 16))
                                | (int) ((buf[i + 7] & 0xff) << 24));
                        if ((datalenth > 256) || (datalenth < 0)) {
                            Log.i(LOG_TAG, "*****package too larger len = " + datalenth);
                            return 0;
                        }
                        System.arraycopy(buf, i, respBuf, 0, datalenth + 13);
                        responseReady = true;
                        lock.notify();
                    }
                    for (UhfCallback callback : callbacks) {
                        callback.onGetScanKeyMode(MODE_UPLOAD_START);
                    }
                    tagReporting = true;
                    break;
                // Upload ends share one branch. The listener call and the flag change happen
                // inside the lock, before notify, so a requester woken by this reply already sees
                // tagReporting false.
                case RSP_TAG_UPLOAD_END:
                case RSP_BARCODE_UPLOAD_END:
                    synchronized (lock) {
                        Arrays.fill(respBuf, (byte) 0x0e);
                        datalenth = (int) ((int) (buf[i + 4] & 0xff)
                                | (int) (((buf[i + 5] & 0xff) << 8))
                                | (int) (((buf[i + 6] & 0xff) << 16))
                                | (int) ((buf[i + 7] & 0xff) << 24));
                        if ((datalenth > 256) || (datalenth < 0)) {
                            Log.i(LOG_TAG, "*****package too larger len = " + datalenth);
                            return 0;
                        }
                        System.arraycopy(buf, i, respBuf, 0, datalenth + 13);
                        for (UhfCallback callback : callbacks) {
                            callback.onGetScanKeyMode(MODE_UPLOAD_END);
                        }
                        tagReporting = false;
                        responseReady = true;
                        lock.notify();
                    }
                    break;
                // Reply to inventorySelect: wakes the requester, tells listeners MODE_SELECT_START
                // and turns tagReporting on so filtered tags are delivered.
                case RSP_SELECT_START:
                    synchronized (lock) {
                        Arrays.fill(respBuf, (byte) 0x0e);
                        datalenth = (int) ((int) (buf[i + 4] & 0xff)
                                | (int) (((buf[i + 5] & 0xff) << 8))
                                | (int) (((buf[i + 6] & 0xff) << 16))
                                | (int) ((buf[i + 7] & 0xff) << 24));
                        if ((datalenth > 256) || (datalenth < 0)) {
                            Log.e(LOG_TAG, "*****package too larger len = " + datalenth);
                            return 0;
                        }
                        System.arraycopy(buf, i, respBuf, 0, datalenth + 13);
                        responseReady = true;
                        lock.notify();
                    }
                    for (UhfCallback callback : callbacks) {
                        callback.onGetScanKeyMode(MODE_SELECT_START);
                    }
                    tagReporting = true;
                    break;
                // Continuous-inventory tag: one EPC per frame with the same layout as
                // RSP_INV_ONCE; nothing goes to respBuf and nobody is woken.
                case RSP_INV_TAG:
                    synchronized (lock) {
                        EPC epc = new EPC();
                        datalenth = (int) ((int) (buf[i + 4] & 0xff)
                                | (int) (((buf[i + 5] & 0xff) << 8))
                                | (int) (((buf[i + 6] & 0xff) << 16))
                                | (int) ((buf[i + 7] & 0xff) << 24));
                        epc.len = buf[i + 8];
                        epc.rssi = buf[i + 9];
                        epc.count = (int) ((int) (buf[i + 10] & 0xff)
                                | (int) (((buf[i + 11] & 0xff) << 8)));
                        epc.isPC = buf[i + 12];
                        if ((epc.len > 62) || (epc.len < 0) || (datalenth > 67) || (datalenth < 0)) {
                            Log.i(LOG_TAG, "*****epc too larger epclen = " + epc.len + ",datalenth = " + datalenth);
                            return 0;
                        }
                        System.arraycopy(buf, (i + 13), epc.id, 0, epc.len);

                        epcs.add(epc);
                    }
                    break;
                // Reply to inventoryStart: wakes the requester, tells listeners MODE_INV_START and
                // turns tagReporting on.
                case RSP_INV_START:
                    synchronized (lock) {
                        Arrays.fill(respBuf, (byte) 0x0e);
                        datalenth = (int) ((int) (buf[i + 4] & 0xff)
                                | (int) (((buf[i + 5] & 0xff) << 8))
                                | (int) (((buf[i + 6] & 0xff) << 16))
                                | (int) ((buf[i + 7] & 0xff) << 24));
                        if ((datalenth > 256) || (datalenth < 0)) {
                            Log.i(LOG_TAG, "*****package too larger len = " + datalenth);
                            return 0;
                        }
                        System.arraycopy(buf, i, respBuf, 0, datalenth + 13);
                        responseReady = true;
                        lock.notify();
                    }
                    for (UhfCallback callback : callbacks) {
                        callback.onGetScanKeyMode(MODE_INV_START);
                    }
                    tagReporting = true;
                    break;
                // Reply to inventoryStop: clears tagReporting and wakes the requester. A 4-byte
                // payload carries a 16-bit value in payload bytes 2..3 (respBuf[10..11]); it is
                // logged and also passed to onGetScanKeyMode, so bytes 12 00 reach listeners as
                // 18.
                case RSP_INV_STOP:
                    synchronized (lock) {
                        Arrays.fill(respBuf, (byte) 0x0e);
                        datalenth = (int) ((int) (buf[i + 4] & 0xff)
                                | (int) (((buf[i + 5] & 0xff) << 8))
                                | (int) (((buf[i + 6] & 0xff) << 16))
                                | (int) ((buf[i + 7] & 0xff) << 24));
                        if ((datalenth > 256) || (datalenth < 0)) {
                            Log.e(LOG_TAG, "*****package too larger len = " + datalenth);
                            return 0;
                        }
                        System.arraycopy(buf, i, respBuf, 0, datalenth + 13);
                        for (UhfCallback callback : callbacks) {
                            callback.onGetScanKeyMode(MODE_INV_STOP);
                        }
                        tagReporting = false;
                        responseReady = true;

                        lock.notify();
                        if (datalenth == 4) {
                            Log.e(LOG_TAG, "*****stop err = " + (int) ((int) (respBuf[10] & 0xff) | (int) (((respBuf[11] & 0xff) << 8))));
                            for (UhfCallback callback : callbacks) {
                                callback.onGetScanKeyMode((int) ((int) (respBuf[10] & 0xff) | (int) (((respBuf[11] & 0xff) << 8))));
                            }
                        }
                    }
                    break;
                // Skipped by its declared length without waking anyone.
                case RSP_IGNORED:
                    break;
                // Barcode payload is the text itself, datalenth bytes from offset 8, made into a
                // String with the platform default charset and passed to onDecodeComplete.
                case RSP_BARCODE:
                    DecodeInfo decodeInfo = new DecodeInfo();
                    datalenth = (int) ((int) (buf[i + 4] & 0xff)
                            | (int) (((buf[i + 5] & 0xff) << 8))
                            | (int) (((buf[i + 6] & 0xff) << 16))
                            | (int) ((buf[i + 7] & 0xff) << 24));
                    Log.i(LOG_TAG, "*****scanner data len = " + datalenth);
                    decodeInfo.length = datalenth;
                    byte[] bytes = new byte[decodeInfo.length];
                    System.arraycopy(buf, i + 8, bytes, 0, decodeInfo.length);
                    decodeInfo.barcode = new String(bytes);
                    Log.i(LOG_TAG, "*****scanner barcode = " + decodeInfo.barcode);

                    for (UhfCallback callback : callbacks) {
                        callback.onDecodeComplete(decodeInfo);
                    }
                    break;
                // Handled as carrying no payload: the walk moves exactly 13 bytes whatever its
                // length field says.
                case RSP_BARCODE_END:
                    datalenth = 0;
                    break;
                // Any other code is taken as the reply to the pending command, including reads and
                // writes whose codes are not listed above.
                default:
                    synchronized (lock) {
                        Arrays.fill(respBuf, (byte) 0x0e);
                        datalenth = (int) ((int) (buf[i + 4] & 0xff)
                                | (int) (((buf[i + 5] & 0xff) << 8))
                                | (int) (((buf[i + 6] & 0xff) << 16))
                                | (int) ((buf[i + 7] & 0xff) << 24));
                        if ((datalenth > 256) || (datalenth < 0)) {
                            Log.i(LOG_TAG, "*****package too larger len = " + datalenth);
                            return 0;
                        }
                        System.arraycopy(buf, i, respBuf, 0, datalenth + 13);
                        responseReady = true;

                        lock.notify();
                    }
                    break;
            }
            // Skips header, checksum and terminator, 13 bytes, plus the payload.
            i = i + 13 + datalenth;
        }
        // Continuous-inventory tags reach listeners as one list per parsed buffer, and only if
        // tagReporting is true when the walk ends.
        if (epcs.size() > 0 && tagReporting == true) {
            for (UhfCallback callback : callbacks) {
                callback.onGetTagsId(epcs);
            }
        }
        return i;
    }

    /**
     * Returns the bytes before the first zero, turning fixed-width zero-padded fields into
     * strings: {0x41, 0x42, 0x00, 0x43} gives {0x41, 0x42}, and a field without a zero comes back
     * whole. Null or empty input yields a one-byte array holding zero.
     */
    public byte[] trimNullBytes(byte[] bytes) {
        if (null == bytes || bytes.length == 0) {
            return new byte[1];
        }
        int i;
        for (i = 0; i < bytes.length; i++) {
            if (bytes[i] == 0) {
                break;
            }
        }
        byte[] bb = new byte[i];
        System.arraycopy(bytes, 0, bb, 0, i);
        return bb;
    }

    /**
     * Upper-case hex of bytes[begin, end), two characters per byte: {0x0A, 0xFF} gives "0AFF".
     * Used only for the send log.
     */
    private String bytesToHex(byte[] bytes, int begin, int end) {
        char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[(end - begin) * 2];
        for (int j = begin; j < end; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[(j - begin) * 2] = hexArray[v >>> 4];
            hexChars[(j - begin) * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }


    /**
     * Wraps a command into a frame: 0x55, the cmd bytes (code low, code high, status, 32-bit
     * payload length, payload), a 32-bit little-endian sum of the payload bytes, and 0xAA, cmd_len
     * + 6 bytes in all. It goes to USB when usbConnected, else to outStream; write errors are only
     * printed and the result is true either way.
     */
    private boolean sendPacket(byte[] cmd, int cmd_len) {
        int temp = 0;
        // cmd_len + 6 must fit in EPC_BUF_SIZE (270), so the longest command is 264 bytes;
        // setScanParam's 263-byte block write is the largest here.
        byte[] send = new byte[EPC_BUF_SIZE];

        send[0] = 0x55;
        System.arraycopy(cmd, 0, send, 1, cmd_len);
        // A bare 7-byte command gets a zero checksum: heartbeat D0 80 00 00 00 00 00 becomes 55 D0
        // 80 00 00 00 00 00 00 00 00 00 AA.
        if (cmd_len == 7) {
            send[cmd_len + 1] = 0x00;
            send[cmd_len + 2] = 0x00;
            send[cmd_len + 3] = 0x00;
            send[cmd_len + 4] = 0x00;
        } else {
            // The sum covers payload bytes from index 7 on; setRegion(2) has payload {0x02},
            // giving checksum 02 00 00 00 and the frame 55 22 81 00 01 00 00 00 02 02 00 00 00 AA.
            for (int i = 7; i < cmd_len; i++) {
                temp += cmd[i] & 0xff;
            }
            send[cmd_len + 1] = (byte) (temp & 0xff);
            send[cmd_len + 2] = (byte) (temp >> 8 & 0xff);
            send[cmd_len + 3] = (byte) (temp >> 16 & 0xff);
            send[cmd_len + 4] = (byte) (temp >> 24 & 0xff);
        }
        send[cmd_len + 5] = (byte) 0xaa;
        Log.d(LOG_TAG, "*****EncodeAndSendPacket=" + bytesToHex(send, 0, cmd_len + 6));
        try {
            if (usbConnected) {
                // The USB write waits up to 1000 ms and its byte count is not checked.
                usbConnection.bulkTransfer(epOut, send, cmd_len + 6, 1000);
            } else if (outStream != null) {
                outStream.write(send, 0, cmd_len + 6);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return true;
    }


    /**
     * Validates a received frame of lenIn bytes and copies bytes 3 through lenIn - 6 into bufOut:
     * the status byte, the 4-byte length and the payload, so callers find status at [0], length at
     * [1..4] and payload from [5]. The frame must start with 0x55 and end with 0xAA; bufOut must
     * hold lenIn - 8 bytes.
     */
    private boolean decodePacket(byte[] bufIn, int lenIn, byte[] bufOut, int lenOut) {
        int temp = 0;
        int check = 0;
        Log.d(LOG_TAG, "*****DecodePacket lenIn = " + lenIn);
        if ((bufIn[0] != 0x55) || (bufIn[lenIn - 1] != (byte) 0xaa)) {
            Log.d(LOG_TAG, "*****DecodePacket 11111 = " + bufIn[0] + "," + bufIn[lenIn - 1]);
            return false;
        }
        // A 13-byte frame has no payload, so its four checksum bytes must all be zero.
        if (lenIn == 13) {
            if ((bufIn[lenIn - 2] != 0x00) ||
                    (bufIn[lenIn - 3] != 0x00) ||
                    (bufIn[lenIn - 4] != 0x00) ||
                    (bufIn[lenIn - 5] != 0x00)) {
                Log.d(LOG_TAG, "*****DecodePacket 2222");
                return false;
            }
        } else {
            // The stored sum must equal the payload bytes added up: a 15-byte frame with payload
            // 01 02 needs bytes 10..13 to read 03 00 00 00.
            for (int i = 0; i < (lenIn - 13); i++) {
                temp += (int) (bufIn[i + 8] & 0xff);
            }
            check = (int) ((int) (bufIn[lenIn - 5] & 0xff)
                    | (int) (((bufIn[lenIn - 4] & 0xff) << 8))
                    | (int) (((bufIn[lenIn - 3] & 0xff) << 16))
                    | (int) ((bufIn[lenIn - 2] & 0xff) << 24));
            if (temp != check) {
                Log.d(LOG_TAG, "*****DecodePacket 33333 = " + temp + "," + check);
                return false;
            }
        }

        System.arraycopy(bufIn, 3, bufOut, 0, lenIn - 8);
        return true;
    }

    /**
     * First of the request/reply exchanges below: under lock it sends code 0x8093 with no payload,
     * waits, then decodes respBuf. Null comes back when not connected, on timeout, on a frame that
     * fails decodePacket, or on a non-zero status. On success the whole payload is zero-padded
     * text, cut at the first zero byte.
     */
    public String getDeviceName() {
        String name = null;

        if ((!btConnected) && (!usbConnected)) {
            return name;
        }

        try {
            synchronized (lock) {
                byte[] cmd = new byte[7];
                byte[] responses = new byte[EPC_BUF_SIZE];
                int datalenth;
                cmd[0] = (byte) 0x93;
                cmd[1] = (byte) 0x80;
                cmd[2] = 0x00;
                cmd[3] = 0x00;
                cmd[4] = 0x00;
                cmd[5] = 0x00;
                cmd[6] = 0x00;
                // The frame goes out while lock is held; parseResponses needs the same lock to
                // store the reply, so even a fast reply waits until lock.wait below releases it
                // and is not missed.
                sendPacket(cmd, cmd.length);

                // The wait ends on notify or after 1200 ms; responseReady tells the two apart.
                lock.wait(CONNECT_TIMEOUT_MS);
                if (!responseReady) {
                    Log.d(LOG_TAG, "*****getDeviceInfo timeout");
                    return name;
                }
                // Cleared right away so the next command starts from false.
                responseReady = false;

                // The stored frame's length field gives the size for decodePacket: payload n means
                // a frame of n + 13 bytes.
                datalenth = (int) ((int) (respBuf[4] & 0xff)
                        | (int) (((respBuf[5] & 0xff) << 8))
                        | (int) (((respBuf[6] & 0xff) << 16))
                        | (int) ((respBuf[7] & 0xff) << 24));

                if (decodePacket(respBuf, (datalenth + 13), responses, responses.length)) {
                    // Status byte 0 means success; any other value leaves name null.
                    if (responses[0] == 0) {
                        Log.d(LOG_TAG, "*****getDeviceInfo success");
                        // Decoded bytes 1..4 repeat the frame's payload length, so the copy below
                        // takes the whole payload.
                        datalenth = (int) ((int) (responses[1] & 0xff)
                                | (int) (((responses[2] & 0xff) << 8))
                                | (int) (((responses[3] & 0xff) << 16))
                                | (int) ((responses[4] & 0xff) << 24));
                        Log.d(LOG_TAG, "*****getDeviceInfo success datalenth = " + datalenth);
                        if (datalenth > 0) {
                            byte[] info = new byte[datalenth];
                            System.arraycopy(responses, 5, info, 0, datalenth);
                            byte[] temp = trimNullBytes(info);
                            name = new String(temp);
                        }
                    } else {
                        // On a non-zero status the payload's first four bytes are logged as two
                        // 16-bit values.
                        Log.d(LOG_TAG, "*****flag(FF) = " + (int) (responses[5] & 0xff | ((responses[6] & 0xff) << 8)) + "," + (int) (responses[7] & 0xff | (responses[8] & 0xff) << 8));
                    }
                } else {
                    Log.d(LOG_TAG, "*****getDeviceInfo DecodePacket fail");
                    return name;
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return name;
    }

    /**
     * Same exchange as getDeviceName with code 0x8041; the payload is zero-padded text, and null
     * means not connected, timeout, a bad frame, a non-zero status or an empty payload.
     */
    public String getSledSN() {
        String manufacturer = null;

        if ((!btConnected) && (!usbConnected)) {
            return manufacturer;
        }

        try {
            synchronized (lock) {
                byte[] cmd = new byte[7];
                byte[] response = new byte[EPC_BUF_SIZE];
                int datalenth;
                cmd[0] = (byte) 0x41;
                cmd[1] = (byte) 0x80;
                cmd[2] = 0x00;
                cmd[3] = 0x00;
                cmd[4] = 0x00;
                cmd[5] = 0x00;
                cmd[6] = 0x00;
                sendPacket(cmd, cmd.length);

                lock.wait(CONNECT_TIMEOUT_MS);
                if (!responseReady) {
                    Log.d(LOG_TAG, "*****getSledSN timeout");
                    return manufacturer;
                }
                responseReady = false;

                datalenth = (int) ((int) (respBuf[4] & 0xff)
                        | (int) (((respBuf[5] & 0xff) << 8))
                        | (int) (((respBuf[6] & 0xff) << 16))
                        | (int) ((respBuf[7] & 0xff) << 24));

                if (decodePacket(respBuf, (datalenth + 13), response, response.length)) {
                    if (response[0] == 0) {
                        Log.d(LOG_TAG, "*****getSledSN success");
                        datalenth = ((response[1] & 0xff) | (response[2] & 0xff) << 8) | ((response[3] & 0xff) << 16) | ((response[4] & 0xff) << 24);
                        Log.d(LOG_TAG, "*****getSledSN success datalenth = " + datalenth);
                        if (datalenth > 0) {
                            byte[] info = new byte[datalenth];
                            System.arraycopy(response, 5, info, 0, datalenth);
                            byte[] temp = trimNullBytes(info);
                            manufacturer = new String(temp);
                        }
                    } else {
                        Log.d(LOG_TAG, "**getSledSN***flag(FF) = " + (int) (response[5] & 0xff | ((response[6] & 0xff) << 8)) + "," + (int) (response[7] & 0xff | (response[8] & 0xff) << 8));
                    }
                } else {
                    Log.d(LOG_TAG, "*****getSledSN DecodePacket fail");
                    return manufacturer;
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return manufacturer;
    }

    public String getVersion() {
        String version = null;

        if ((!btConnected) && (!usbConnected)) {
            return version;
        }
        if (tagReporting) {
            return version;
        }

        try {
            synchronized (lock) {
                byte[] cmd = new byte[7];
                byte[] response = new byte[EPC_BUF_SIZE];
                int datalenth;
                cmd[0] = (byte) 0x01;  //get version
                cmd[1] = (byte) 0x80;
                cmd[2] = 0x00;
                cmd[3] = 0x00;
                cmd[4] = 0x00;
                cmd[5] = 0x00;
                cmd[6] = 0x00;
                sendPacket(cmd, cmd.length);

                lock.wait(CONNECT_TIMEOUT_MS);
                if (!responseReady) {
                    Log.d(LOG_TAG, "*****getSledver timeout");
                    return version;
                }
                responseReady = false;

                datalenth = (int) ((int) (respBuf[4] & 0xff)
                        | (int) (((respBuf[5] & 0xff) << 8))
                        | (int) (((respBuf[6] & 0xff) << 16))
                        | (int) ((respBuf[7] & 0xff) << 24));

                if (decodePacket(respBuf, (datalenth + 13), response, response.length)) {
                    if (response[0] == 0) {
                        Log.d(LOG_TAG, "*****getSledver success");
                        datalenth = ((response[1] & 0xff) | (response[2] & 0xff) << 8) | ((response[3] & 0xff) << 16) | ((response[4] & 0xff) << 24);
                        Log.d(LOG_TAG, "*****getSledver success datalenth = " + datalenth);
                        if (datalenth > 0) {
                            byte[] info = new byte[datalenth];
                            System.arraycopy(response, 5, info, 0, datalenth);
                            byte[] temp = trimNullBytes(info);
                            String sledver = new String(temp);
                            // The '&' separates the two parts and is added even if the second
                            // exchange later fails.
                            version = sledver + "&";
                        }
                    } else {
                        Log.d(LOG_TAG, "***getSledver**flag(FF) = " + (int) (response[5] & 0xff | ((response[6] & 0xff) << 8)) + "," + (int) (response[7] & 0xff | (response[8] & 0xff) << 8));
                    }
                } else {
                    Log.d(LOG_TAG, "*****getSledver DecodePacket fail");
                    return version;
                }

                // Only the two code bytes change; cmd[2..6] are still zero from the first command.
                cmd[0] = (byte) 0x41; //get uhf version
                cmd[1] = (byte) 0x81;
                sendPacket(cmd, cmd.length);

                lock.wait(CONNECT_TIMEOUT_MS);
                if (!responseReady) {
                    Log.d(LOG_TAG, "*****getUHFver timeout");
                    return version;
                }
                responseReady = false;

                datalenth = (int) ((int) (respBuf[4] & 0xff)
                        | (int) (((respBuf[5] & 0xff) << 8))
                        | (int) (((respBuf[6] & 0xff) << 16))
                        | (int) ((respBuf[7] & 0xff) << 24));

                if (decodePacket(respBuf, (datalenth + 13), response, response.length)) {
                    if (response[0] == 0) {
                        Log.d(LOG_TAG, "*****getUHFver success");
                        datalenth = ((response[1] & 0xff) | (response[2] & 0xff) << 8) | ((response[3] & 0xff) << 16) | ((response[4] & 0xff) << 24);
                        Log.d(LOG_TAG, "*****getUHFver success datalenth = " + datalenth);
                        // At least four bytes are needed for the dotted form; shorter replies add
                        // nothing to version.
                        if (datalenth > 3) {
                            byte[] info = new byte[datalenth];
                            System.arraycopy(response, 5, info, 0, datalenth);
                            String uhfver = (int) (info[3] & 0xff) + "." + (int) (info[2] & 0xff) + "." + (int) (info[1] & 0xff) + "." + (int) (info[0] & 0xff);
                            // When the first part is missing the result still starts with '&', so
                            // callers can split on it.
                            version = (version == null ? "&" : version) + uhfver;
                        }
                    } else {
                        Log.d(LOG_TAG, "**getUHFver***flag(FF) = " + (response[5] & 0xff | ((response[6] & 0xff) << 8)) + "," + (int) (response[7] & 0xff | (response[8] & 0xff) << 8));
                    }
                } else {
                    Log.d(LOG_TAG, "*****getUHFver DecodePacket fail");
                    return version;
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Sends the name as a fixed 20-byte payload with code 0x8094: its platform-charset bytes are
     * copied in and the rest stays zero, so a 25-byte name is cut to 20 and a 5-byte name padded
     * with 15 zeros. True only for a valid reply with status 0.
     */
    public boolean setSledName(String name) {
        boolean ret = false;
        if ((!btConnected) && (!usbConnected)) {
            return ret;
        }

        try {
            synchronized (lock) {
                byte[] cmd = new byte[27];
                byte[] response = new byte[EPC_BUF_SIZE];
                byte[] data = new byte[20];
                byte[] temp = name.getBytes();
                int datalenth;
                // Copies the shorter of the two lengths, so neither array is overrun.
                System.arraycopy(temp, 0, data, 0, data.length > temp.length ? temp.length : data.length);

                cmd[0] = (byte) 0x94;    //set name
                cmd[1] = (byte) 0x80;
                cmd[2] = 0x00;
                // Length field 20, so the frame is 7 + 20 + 6 = 33 bytes with the name's byte sum
                // as checksum.
                cmd[3] = 20;
                cmd[4] = 0x00;
                cmd[5] = 0x00;
                cmd[6] = 0x00;
                System.arraycopy(data, 0, cmd, 7, 20);
                sendPacket(cmd, cmd.length);

                lock.wait(CONNECT_TIMEOUT_MS);
                if (!responseReady) {
                    return ret;
                }
                responseReady = false;

                datalenth = (int) ((int) (respBuf[4] & 0xff)
                        | (int) (((respBuf[5] & 0xff) << 8))
                        | (int) (((respBuf[6] & 0xff) << 16))
                        | (int) ((respBuf[7] & 0xff) << 24));

                if (decodePacket(respBuf, (datalenth + 13), response, response.length)) {
                    if (response[0] == 0) {
                        ret = true;
                    } else {
                        Log.d(LOG_TAG, "*****flag(FF) = " + (int) (response[5] & 0xff | ((response[6] & 0xff) << 8)) + "," + (int) (response[7] & 0xff | (response[8] & 0xff) << 8));
                    }
                } else {
                    return ret;
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Same as setSledName with code 0x8042: the value goes out as a 20-byte zero-padded payload,
     * cut at 20 bytes.
     */
    public boolean setSledSN(String name) {
        boolean ret = false;
        if ((!btConnected) && (!usbConnected)) {
            return ret;
        }

        try {
            synchronized (lock) {
                byte[] cmd = new byte[27];
                byte[] response = new byte[EPC_BUF_SIZE];
                byte[] data = new byte[20];
                byte[] temp = name.getBytes();
                int datalenth;
                System.arraycopy(temp, 0, data, 0, data.length > temp.length ? temp.length : data.length);

                cmd[0] = (byte) 0x42;    //set SN
                cmd[1] = (byte) 0x80;
                cmd[2] = 0x00;
                cmd[3] = 20;
                cmd[4] = 0x00;
                cmd[5] = 0x00;
                cmd[6] = 0x00;
                System.arraycopy(data, 0, cmd, 7, 20);
                sendPacket(cmd, cmd.length);

                lock.wait(CONNECT_TIMEOUT_MS);
                if (!responseReady) {
                    return ret;
                }
                responseReady = false;

                datalenth = (int) ((int) (respBuf[4] & 0xff)
                        | (int) (((respBuf[5] & 0xff) << 8))
                        | (int) (((respBuf[6] & 0xff) << 16))
                        | (int) ((respBuf[7] & 0xff) << 24));

                if (decodePacket(respBuf, (datalenth + 13), response, response.length)) {
                    if (response[0] == 0) {
                        ret = true;
                    } else {
                        Log.d(LOG_TAG, "*****flag(FF) = " + (int) (response[5] & 0xff | ((response[6] & 0xff) << 8)) + "," + (int) (response[7] & 0xff | (response[8] & 0xff) << 8));
                    }
                } else {
                    return ret;
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Reads one sled setting chosen by key, each key with its own command code; unknown keys
     * return -1 without sending. The three timeout keys read a 32-bit little-endian value (2C 01
     * 00 00 gives 300); other keys read the first payload byte as a signed byte, so a stored 0xFF
     * also reads as -1, the value used for failure.
     */
    public int getSledParam(int key) {
        int value;
        byte[] cmd = new byte[7];
        byte[] response = new byte[EPC_BUF_SIZE];
        int datalenth;
        value = -1;
        if ((!btConnected) && (!usbConnected)) {
            Log.d(LOG_TAG, "*****getSledParam11111 = " + value);
            return value;
        }

        try {
            // Unlike most commands, the not-connected check runs before lock is taken, and the
            // command array is built inside it.
            synchronized (lock) {
                switch (key) {
                    case UhfDevice.PARAM_SLEEP_TIMEOUT:
                        cmd[0] = (byte) 0x43;
                        cmd[1] = (byte) 0x80;
                        break;
                    case UhfDevice.PARAM_POWEROFF_TIMEOUT:
                        cmd[0] = (byte) 0x45;
                        cmd[1] = (byte) 0x80;
                        break;
                    case UhfDevice.PARAM_DISPLAY_NAME:
                        cmd[0] = (byte) 0x91;
                        cmd[1] = (byte) 0x80;
                        break;
                    case UhfDevice.PARAM_SOUND:
                        cmd[0] = (byte) 0xA3;
                        cmd[1] = (byte) 0x81;
                        break;
                    case UhfDevice.PARAM_SCANKEY_FUNCTION:
                        cmd[0] = (byte) 0xA5;
                        cmd[1] = (byte) 0x81;
                        break;
                    case UhfDevice.PARAM_SCANKEY_INVMODE:
                        cmd[0] = (byte) 0xA7;
                        cmd[1] = (byte) 0x81;
                        break;
                    case UhfDevice.PARAM_DISPLAY_PC:
                        cmd[0] = (byte) 0xA9;
                        cmd[1] = (byte) 0x81;
                        break;
                    case UhfDevice.PARAM_FASTID:
                        cmd[0] = (byte) 0x25;
                        cmd[1] = (byte) 0x81;
                        break;
                    case UhfDevice.PARAM_BTCONNECT_SLEEP_TIMEOUT:
                        cmd[0] = (byte) 0x47;
                        cmd[1] = (byte) 0x80;
                        break;
                    case UhfDevice.PARAM_SOUND_VOLUME:
                        cmd[0] = (byte) 0x49;
                        cmd[1] = (byte) 0x80;
                        break;
                    case 11:
                        cmd[0] = (byte) 0xB1;
                        cmd[1] = (byte) 0x81;
                        break;
                    case UhfDevice.PARAM_MAIN_SCANKEY_FUNCTION:
                        cmd[0] = (byte) 0xAD;
                        cmd[1] = (byte) 0x81;
                        break;
                    case UhfDevice.PARAM_STOPSCAN_ON_UP:
                        cmd[0] = (byte) 0x31;
                        cmd[1] = (byte) 0x87;
                        break;
                    case UhfDevice.PARAM_LANGUAGE:
                        cmd[0] = (byte) 0x51;
                        cmd[1] = (byte) 0x80;
                        break;
                    case UhfDevice.PARAM_EXPOSURE_MODE:
                        cmd[0] = (byte) 0x33;
                        cmd[1] = (byte) 0x87;
                        break;
                    case UhfDevice.PARAM_POWER_TEST:
                        cmd[0] = (byte) 0x4B;
                        cmd[1] = (byte) 0x80;
                        break;
                    default:
                        Log.d(LOG_TAG, "*****getSledParam222222 = " + value);
                        return value;
                }
                // All keys send a bare 7-byte request with a zero checksum.
                cmd[2] = 0x00;
                cmd[3] = 0x00;
                cmd[4] = 0x00;
                cmd[5] = 0x00;
                cmd[6] = 0x00;
                sendPacket(cmd, cmd.length);

                // Waits 1000 ms here rather than CONNECT_TIMEOUT_MS.
                lock.wait(1000);
                if (!responseReady) {
                    Log.d(LOG_TAG, "*****getSledParam33333 = " + value);
                    return value;
                }
                responseReady = false;

                datalenth = (int) ((int) (respBuf[4] & 0xff)
                        | (int) (((respBuf[5] & 0xff) << 8))
                        | (int) (((respBuf[6] & 0xff) << 16))
                        | (int) ((respBuf[7] & 0xff) << 24));

                if (decodePacket(respBuf, (datalenth + 13), response, response.length)) {
                    if (response[0] == 0) {
                        // Timeouts are 4-byte values; every other setting is read from a single
                        // byte.
                        if ((key == UhfDevice.PARAM_SLEEP_TIMEOUT) || (key == UhfDevice.PARAM_POWEROFF_TIMEOUT) || (key == UhfDevice.PARAM_BTCONNECT_SLEEP_TIMEOUT)) {
                            value = (response[5] & 0xff) | ((response[6] & 0xff) << 8) | ((response[7] & 0xff) << 16) | ((response[8] & 0xff) << 24);
                        } else {
                            value = (int) (response[5]);
                        }
                        Log.d(LOG_TAG, "*****getSledParam5555 = " + value);
                    } else {
                        Log.d(LOG_TAG, "*****flag(FF) = " + (int) (response[5] & 0xff | ((response[6] & 0xff) << 8)) + "," + (int) (response[7] & 0xff | (response[8] & 0xff) << 8));
                    }
                } else {
                    Log.d(LOG_TAG, "*****getSledParam44444 = " + value);
                    return value;
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Log.d(LOG_TAG, "*****getSledParam6666 = " + value);
        return value;
    }

    /**
     * Writes one sled setting. Volume must be 0..8 and the three timeouts 0..9999, else false
     * without sending. PARAM_SLED_DEF_SETTINGS sends no payload; the timeouts and PARAM_FREQUENCY
     * send 4 bytes little-endian (300 becomes 2C 01 00 00); other keys send one byte holding the
     * low byte (300 becomes 0x2C). Keys outside the switch return false before sending. Refused
     * while tags are reported.
     */
    public boolean setSledValue(int key, int value) {
        boolean ret = false;
        byte[] cmd;
        byte[] response = new byte[EPC_BUF_SIZE];
        int datalenth;

        if ((!btConnected) && (!usbConnected)) {
            return ret;
        }
        if (tagReporting) {
            return ret;
        }

        Log.d(LOG_TAG, "***** setSledValue flag=" + key + ", value=" + value);

        // Range checks run before lock is taken, so bad values never reach the sled.
        if (key == UhfDevice.PARAM_SOUND_VOLUME) {
            if ((value < 0) || (value > 8)) {
                return ret;
            }
        }

        if ((key == UhfDevice.PARAM_SLEEP_TIMEOUT) || (key == UhfDevice.PARAM_POWEROFF_TIMEOUT) || (key == UhfDevice.PARAM_BTCONNECT_SLEEP_TIMEOUT)) {
            if ((value < 0) || (value > 9999)) {
                return ret;
            }
        }

        try {
            synchronized (lock) {
                // The array is sized here and its code bytes filled by the switch below, so both
                // must agree on every key.
                if (key == UhfDevice.PARAM_SLED_DEF_SETTINGS) {   // no payload
                    cmd = new byte[7];
                    cmd[2] = 0x00;
                    cmd[3] = 0x00;
                    cmd[4] = 0x00;
                    cmd[5] = 0x00;
                    cmd[6] = 0x00;
                } else if ((key == UhfDevice.PARAM_SLEEP_TIMEOUT) || (key == UhfDevice.PARAM_POWEROFF_TIMEOUT) || (key == UhfDevice.PARAM_BTCONNECT_SLEEP_TIMEOUT) || (key == UhfDevice.PARAM_FREQUENCY)) {   // 4-byte payload
                    cmd = new byte[11];
                    cmd[2] = 0x00;
                    cmd[3] = 0x04;
                    cmd[4] = 0x00;
                    cmd[5] = 0x00;
                    cmd[6] = 0x00;
                    cmd[7] = (byte) ((value) & 0xff);
                    cmd[8] = (byte) ((value >> 8) & 0xff);
                    cmd[9] = (byte) ((value >> 16) & 0xff);
                    cmd[10] = (byte) ((value >> 24) & 0xff);
                } else {
                    // One-byte payload: length field 1 and the value cast to a byte.
                    cmd = new byte[8];
                    cmd[2] = 0x00;
                    cmd[3] = 0x01;
                    cmd[4] = 0x00;
                    cmd[5] = 0x00;
                    cmd[6] = 0x00;
                    cmd[7] = (byte) (value);
                }
                switch (key) {
                    case UhfDevice.PARAM_SLEEP_TIMEOUT:
                        cmd[0] = (byte) 0x44;
                        cmd[1] = (byte) 0x80;
                        break;
                    case UhfDevice.PARAM_POWEROFF_TIMEOUT:
                        cmd[0] = (byte) 0x46;
                        cmd[1] = (byte) 0x80;
                        break;
                    case UhfDevice.PARAM_DISPLAY_NAME:
                        cmd[0] = (byte) 0x92;
                        cmd[1] = (byte) 0x80;
                        break;
                    case UhfDevice.PARAM_SOUND:
                        cmd[0] = (byte) 0xA4;
                        cmd[1] = (byte) 0x81;
                        break;
                    case UhfDevice.PARAM_SCANKEY_FUNCTION:
                        cmd[0] = (byte) 0xA6;
                        cmd[1] = (byte) 0x81;
                        break;
                    case UhfDevice.PARAM_SCANKEY_INVMODE:
                        cmd[0] = (byte) 0xA8;
                        cmd[1] = (byte) 0x81;
                        break;
                    case UhfDevice.PARAM_DISPLAY_PC:
                        cmd[0] = (byte) 0xAA;
                        cmd[1] = (byte) 0x81;
                        break;
                    case UhfDevice.PARAM_FASTID:
                        cmd[0] = (byte) 0x26;
                        cmd[1] = (byte) 0x81;
                        break;
                    case UhfDevice.PARAM_IMPORT_TMPLNUM:
                        cmd[0] = (byte) 0xA2;
                        cmd[1] = (byte) 0x81;
                        break;
                    case UhfDevice.PARAM_BTCONNECT_SLEEP_TIMEOUT:
                        cmd[0] = (byte) 0x48;
                        cmd[1] = (byte) 0x80;
                        break;
                    case UhfDevice.PARAM_SOUND_VOLUME:
                        cmd[0] = (byte) 0x4A;
                        cmd[1] = (byte) 0x80;
                        break;
                    case 11:
                        cmd[0] = (byte) 0xB2;
                        cmd[1] = (byte) 0x81;
                        break;
                    case UhfDevice.PARAM_MAIN_SCANKEY_FUNCTION:
                        cmd[0] = (byte) 0xAE;
                        cmd[1] = (byte) 0x81;
                        break;
                    case UhfDevice.PARAM_STOPSCAN_ON_UP:
                        cmd[0] = (byte) 0x32;
                        cmd[1] = (byte) 0x87;
                        break;
                    case UhfDevice.PARAM_LANGUAGE:
                        cmd[0] = (byte) 0x52;
                        cmd[1] = (byte) 0x80;
                        break;
                    case UhfDevice.PARAM_EXPOSURE_MODE:
                        cmd[0] = (byte) 0x34;
                        cmd[1] = (byte) 0x87;
                        break;
                    case UhfDevice.PARAM_SLED_DEF_SETTINGS:
                        cmd[0] = (byte) 0x4E;
                        cmd[1] = (byte) 0x80;
                        break;
                    case UhfDevice.PARAM_POWER_TEST:
                        cmd[0] = (byte) 0x4C;
                        cmd[1] = (byte) 0x80;
                        break;
                    case UhfDevice.PARAM_FREQUENCY:
                        cmd[0] = (byte) 0x84;
                        cmd[1] = (byte) 0x81;
                        break;
                    case UhfDevice.PARAM_CW:
                        cmd[0] = (byte) 0x86;
                        cmd[1] = (byte) 0x81;
                        break;
                    default:
                        return ret;
                }

                sendPacket(cmd, cmd.length);

                lock.wait(CONNECT_TIMEOUT_MS);
                if (!responseReady) {
                    Log.d(LOG_TAG, "***** setSledValue timeout");
                    return ret;
                }
                responseReady = false;

                datalenth = (int) ((int) (respBuf[4] & 0xff)
                        | (int) (((respBuf[5] & 0xff) << 8))
                        | (int) (((respBuf[6] & 0xff) << 16))
                        | (int) ((respBuf[7] & 0xff) << 24));

                if (decodePacket(respBuf, (datalenth + 13), response, response.length)) {
                    if (response[0] == 0) {
                        Log.d(LOG_TAG, "***** setSledValue success");
                        ret = true;
                    } else {
                        Log.d(LOG_TAG, "*****flag(FF) = " + (int) (response[5] & 0xff | ((response[6] & 0xff) << 8)) + "," + (int) (response[7] & 0xff | (response[8] & 0xff) << 8));
                    }
                } else {
                    Log.d(LOG_TAG, "***** setSledValue fail");
                    return ret;
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Asks for the sled's own address with code 0x80D3 as zero-padded text and puts a colon after
     * every two characters: "A1B2C3D4E5F6" becomes "A1:B2:C3:D4:E5:F6". Empty text or a
     * zero-length payload gives null.
     */
    public String getSledAddress() {
        String address = null;

        if ((!btConnected) && (!usbConnected)) {
            return address;
        }

        try {
            synchronized (lock) {
                byte[] cmd = new byte[7];
                byte[] response = new byte[EPC_BUF_SIZE];
                int datalenth;
                cmd[0] = (byte) 0xD3; //getadd
                cmd[1] = (byte) 0x80;
                cmd[2] = 0x00;
                cmd[3] = 0x00;
                cmd[4] = 0x00;
                cmd[5] = 0x00;
                cmd[6] = 0x00;
                sendPacket(cmd, cmd.length);

                lock.wait(CONNECT_TIMEOUT_MS);
                if (!responseReady) {
                    Log.d(LOG_TAG, "*****getSledadr timeout");
                    return address;
                }
                responseReady = false;

                datalenth = (int) ((int) (respBuf[4] & 0xff)
                        | (int) (((respBuf[5] & 0xff) << 8))
                        | (int) (((respBuf[6] & 0xff) << 16))
                        | (int) ((respBuf[7] & 0xff) << 24));

                if (decodePacket(respBuf, (datalenth + 13), response, response.length)) {
                    if (response[0] == 0) {
                        Log.d(LOG_TAG, "*****getSledadr success");
                        datalenth = ((response[1] & 0xff) | (response[2] & 0xff) << 8) | ((response[3] & 0xff) << 16) | ((response[4] & 0xff) << 24);
                        Log.d(LOG_TAG, "*****getSledadr success datalenth = " + datalenth);
                        if (datalenth == 0) {
                            return address;
                        }
                        byte[] info = new byte[datalenth];
                        System.arraycopy(response, 5, info, 0, datalenth);
                        byte[] temp = trimNullBytes(info);
                        address = new String(temp);
                        if (address.isEmpty()) {
                            Log.d(LOG_TAG, "*****getSledadr success is null");
                            return null;
                        } else {
                            Log.d(LOG_TAG, "*****getSledadr =" + address);
                            // Each insert shifts the later characters, hence indexes 2, 5, 8, 11
                            // and 14; the text needs at least 10 characters for the insert at 14
                            // to be in range.
                            StringBuilder addtemp = new StringBuilder(address);
                            addtemp.insert(2, ":");
                            addtemp.insert(5, ":");
                            addtemp.insert(8, ":");
                            addtemp.insert(11, ":");
                            addtemp.insert(14, ":");
                            address = addtemp.toString();
                        }
                    } else {
                        Log.d(LOG_TAG, "**getSledadr***flag(FF) = " + (int) (response[5] & 0xff | ((response[6] & 0xff) << 8)) + "," + (int) (response[7] & 0xff | (response[8] & 0xff) << 8));
                    }
                } else {
                    Log.d(LOG_TAG, "*****getSledadr DecodePacket fail");
                    return address;
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Log.d(LOG_TAG, "*****getSledAddress = " + address);
        return address;
    }

    /**
     * Returns null when not connected, on timeout or on a bad frame; with a non-zero status it
     * returns the new BatteryInfo without filling it. The payload holds four little-endian 32-bit
     * integers: level, current, voltage and temperature in tenths.
     */
    public BatteryInfo getBatteryInfo() {
        BatteryInfo batteryinfo = new BatteryInfo();

        if ((!btConnected) && (!usbConnected)) {
            return null;
        }

        try {
            synchronized (lock) {
                byte[] cmd = new byte[7];
                byte[] response = new byte[EPC_BUF_SIZE];
                int datalenth;
                cmd[0] = (byte) 0x81;  //getbattery info
                cmd[1] = (byte) 0x80;
                cmd[2] = 0x00;
                cmd[3] = 0x00;
                cmd[4] = 0x00;
                cmd[5] = 0x00;
                cmd[6] = 0x00;
                sendPacket(cmd, cmd.length);

                lock.wait(CONNECT_TIMEOUT_MS);
                if (!responseReady) {
                    Log.d(LOG_TAG, "***** getBatteryInfo timeout");
                    return null;
                }
                responseReady = false;

                datalenth = (int) ((int) (respBuf[4] & 0xff)
                        | (int) (((respBuf[5] & 0xff) << 8))
                        | (int) (((respBuf[6] & 0xff) << 16))
                        | (int) ((respBuf[7] & 0xff) << 24));

                if (decodePacket(respBuf, (datalenth + 13), response, response.length)) {
                    if (response[0] == 0) {
                        batteryinfo.level = (int) ((int) (response[5] & 0xff) | ((response[6] & 0xff) << 8) | ((response[7] & 0xff) << 16) | ((response[8] & 0xff) << 24));
                        batteryinfo.current = (int) ((int) (response[9] & 0xff) | ((response[10] & 0xff) << 8) | ((response[11] & 0xff) << 16) | ((response[12] & 0xff) << 24));
                        Log.d(LOG_TAG, "***** getBatteryInfo current= " + batteryinfo.current);
                        batteryinfo.voltage = (int) ((int) (response[13] & 0xff) | ((response[14] & 0xff) << 8) | ((response[15] & 0xff) << 16) | ((response[16] & 0xff) << 24));
                        Log.d(LOG_TAG, "***** getBatteryInfo voltage= " + batteryinfo.voltage);
                        // The raw value becomes a float before dividing, so 253 gives 25.3 rather
                        // than 25.
                        float temperature = (int) ((int) (response[17] & 0xff) | ((response[18] & 0xff) << 8) | ((response[19] & 0xff) << 16) | ((response[20] & 0xff) << 24));
                        Log.d(LOG_TAG, "***** getBatteryInfo temperature= " + temperature);
                        batteryinfo.temperature = temperature / 10;
                        Log.d(LOG_TAG, "***** getBatteryInfo temperature= " + batteryinfo.temperature);
                    } else {
                        Log.d(LOG_TAG, "*****flag(FF) = " + (int) (response[5] & 0xff | ((response[6] & 0xff) << 8)) + "," + (int) (response[7] & 0xff | (response[8] & 0xff) << 8));
                    }
                } else {
                    return null;
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return batteryinfo;
    }

    /**
     * Reads output power with code 0x8123 as a 16-bit little-endian count of tenths: bytes 2C 01
     * give 300, returned as 30.0. -1 means not connected, tags reported, timeout, a bad frame or a
     * non-zero status.
     */
    public float getPower() {
        float power;

        power = -1;

        if (((!btConnected) && (!usbConnected)) || (tagReporting)) {
            return power;
        }

        try {
            byte[] cmd = new byte[7];
            byte[] response = new byte[EPC_BUF_SIZE];
            int datalenth;
            synchronized (lock) {
                cmd[0] = (byte) 0x23; //get power
                cmd[1] = (byte) 0x81;
                cmd[2] = 0x00;
                cmd[3] = 0x00;
                cmd[4] = 0x00;
                cmd[5] = 0x00;
                cmd[6] = 0x00;
                sendPacket(cmd, cmd.length);

                lock.wait(CONNECT_TIMEOUT_MS);
                if (!responseReady) {
                    return power;
                }
                responseReady = false;

                datalenth = (int) ((int) (respBuf[4] & 0xff)
                        | (int) (((respBuf[5] & 0xff) << 8))
                        | (int) (((respBuf[6] & 0xff) << 16))
                        | (int) ((respBuf[7] & 0xff) << 24));

                if (decodePacket(respBuf, (datalenth + 13), response, response.length)) {
                    if (response[0] == 0) {
                        Log.d(LOG_TAG, "*****getPower sucess = " + response[5] + "," + response[6]);
                        power = (response[5] & 0xff | (response[6] & 0xff) << 8) / 10.0f;
                    } else {
                        Log.d(LOG_TAG, "*****flag(FF) = " + (int) (response[5] & 0xff | ((response[6] & 0xff) << 8)) + "," + (int) (response[7] & 0xff | (response[8] & 0xff) << 8));
                    }
                } else {
                    Log.d(LOG_TAG, "*****getPower DecodePacket fail");
                    return power;
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Log.d(LOG_TAG, "*****getPower = " + power);
        return power;
    }

    /**
     * Converts to tenths by truncation, so 30.0 becomes 300 and 25.57 becomes 255, then sends it
     * as a 2-byte little-endian payload with code 0x8124. True only for a valid reply with status
     * 0; refused while tags are reported.
     */
    public boolean setPower(float outputPower) {
        boolean ret = false;
        byte[] cmd;
        byte[] response = new byte[EPC_BUF_SIZE];
        int datalenth;

        if ((!btConnected) && (!usbConnected)) {
            return ret;
        }
        if (tagReporting) {
            return ret;
        }

        int temp;
        temp = (int) (outputPower * 10.0f);
        Log.d(LOG_TAG, "*****setPower = " + temp);

        try {
            synchronized (lock) {
                cmd = new byte[9];
                cmd[0] = (byte) 0x24; //set power
                cmd[1] = (byte) 0x81;
                cmd[2] = 0x00;
                cmd[3] = 0x02;
                cmd[4] = 0x00;
                cmd[5] = 0x00;
                cmd[6] = 0x00;
                // Only 16 bits are sent: 300 goes out as 2C 01.
                cmd[7] = (byte) (temp & 0xff);
                cmd[8] = (byte) ((temp >> 8) & 0xff);

                sendPacket(cmd, cmd.length);

                lock.wait(CONNECT_TIMEOUT_MS);
                if (!responseReady) {
                    return ret;
                }
                responseReady = false;

                datalenth = (int) ((int) (respBuf[4] & 0xff)
                        | (int) (((respBuf[5] & 0xff) << 8))
                        | (int) (((respBuf[6] & 0xff) << 16))
                        | (int) ((respBuf[7] & 0xff) << 24));

                if (decodePacket(respBuf, (datalenth + 13), response, response.length)) {
                    if (response[0] == 0) {
                        ret = true;
                    } else {
                        Log.d(LOG_TAG, "*****flag(FF) = " + (int) (response[5] & 0xff | ((response[6] & 0xff) << 8)) + "," + (int) (response[7] & 0xff | (response[8] & 0xff) << 8));
                    }
                } else {
                    return ret;
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Reads the region setting with code 0x8121 as the first payload byte, signed; -1 on any
     * failure or while tags are reported.
     */
    public int getRegion() {
        int region = -1;

        if (((!btConnected) && (!usbConnected)) || (tagReporting)) {
            return region;
        }

        try {
            synchronized (lock) {
                byte[] cmd = new byte[7];
                byte[] response = new byte[EPC_BUF_SIZE];
                int datalenth;
                cmd[0] = (byte) 0x21; //get region
                cmd[1] = (byte) 0x81;
                cmd[2] = 0x00;
                cmd[3] = 0x00;
                cmd[4] = 0x00;
                cmd[5] = 0x00;
                cmd[6] = 0x00;
                sendPacket(cmd, cmd.length);

                lock.wait(CONNECT_TIMEOUT_MS);
                if (!responseReady) {
                    return region;
                }
                responseReady = false;

                datalenth = (int) ((int) (respBuf[4] & 0xff)
                        | (int) (((respBuf[5] & 0xff) << 8))
                        | (int) (((respBuf[6] & 0xff) << 16))
                        | (int) ((respBuf[7] & 0xff) << 24));

                if (decodePacket(respBuf, (datalenth + 13), response, response.length)) {
                    if (response[0] == 0) {
                        region = (int) response[5];
                    } else {
                        Log.d(LOG_TAG, "*****flag(FF) = " + (int) (response[5] & 0xff | ((response[6] & 0xff) << 8)) + "," + (int) (response[7] & 0xff | (response[8] & 0xff) << 8));
                    }
                } else {
                    return region;
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return region;
    }

    /**
     * Sends the low 8 bits of region as a 1-byte payload with code 0x8122, so 258 goes out as 2.
     */
    public boolean setRegion(int region) {
        boolean ret = false;
        byte[] cmd;
        byte[] response = new byte[EPC_BUF_SIZE];
        int datalenth;

        if ((!btConnected) && (!usbConnected)) {
            return ret;
        }
        if (tagReporting) {
            return ret;
        }

        try {
            synchronized (lock) {
                cmd = new byte[8];
                cmd[0] = (byte) 0x22; //set region
                cmd[1] = (byte) 0x81;
                cmd[2] = 0x00;
                cmd[3] = 0x01;
                cmd[4] = 0x00;
                cmd[5] = 0x00;
                cmd[6] = 0x00;
                cmd[7] = (byte) (region & 0xff);

                sendPacket(cmd, cmd.length);

                lock.wait(CONNECT_TIMEOUT_MS);
                if (!responseReady) {
                    return ret;
                }
                responseReady = false;

                datalenth = (int) ((int) (respBuf[4] & 0xff)
                        | (int) (((respBuf[5] & 0xff) << 8))
                        | (int) (((respBuf[6] & 0xff) << 16))
                        | (int) ((respBuf[7] & 0xff) << 24));

                if (decodePacket(respBuf, (datalenth + 13), response, response.length)) {
                    if (response[0] == 0) {
                        ret = true;
                    } else {
                        Log.d(LOG_TAG, "*****flag(FF) = " + (int) (response[5] & 0xff | ((response[6] & 0xff) << 8)) + "," + (int) (response[7] & 0xff | (response[8] & 0xff) << 8));
                    }
                } else {
                    return ret;
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Reads a temperature with code 0x8181 and returns the first payload byte as a signed decimal
     * string: 0x1E gives "30" and 0xF6 gives "-10". Null on any failure, an empty payload or while
     * tags are reported.
     */
    public String getTemperature() {
        String temp = null;
        int datalenth;

        if (((!btConnected) && (!usbConnected)) || (tagReporting)) {
            return temp;
        }

        try {
            synchronized (lock) {
                byte[] cmd = new byte[7];
                byte[] response = new byte[EPC_BUF_SIZE];
                cmd[0] = (byte) 0x81; //get UHF temp
                cmd[1] = (byte) 0x81;
                cmd[2] = 0x00;
                cmd[3] = 0x00;
                cmd[4] = 0x00;
                cmd[5] = 0x00;
                cmd[6] = 0x00;
                sendPacket(cmd, cmd.length);

                lock.wait(CONNECT_TIMEOUT_MS);
                if (!responseReady) {
                    return temp;
                }
                responseReady = false;

                datalenth = (int) ((int) (respBuf[4] & 0xff)
                        | (int) (((respBuf[5] & 0xff) << 8))
                        | (int) (((respBuf[6] & 0xff) << 16))
                        | (int) ((respBuf[7] & 0xff) << 24));

                if (decodePacket(respBuf, (datalenth + 13), response, response.length)) {
                    if (response[0] == 0) {
                        datalenth = ((response[1] & 0xff) | (response[2] & 0xff) << 8) | ((response[3] & 0xff) << 16) | ((response[4] & 0xff) << 24);
                        if (datalenth > 0) {
                            byte[] info = new byte[datalenth];
                            System.arraycopy(response, 5, info, 0, datalenth);
                            Log.d(LOG_TAG, "*****getUHFTemp success = " + info[0]);
                            temp = info[0] + "";
                        }
                    } else {
                        Log.d(LOG_TAG, "*****flag(FF) = " + (int) (response[5] & 0xff | ((response[6] & 0xff) << 8)) + "," + (int) (response[7] & 0xff | (response[8] & 0xff) << 8));
                    }
                } else {
                    return temp;
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Log.d(LOG_TAG, "*****getUHFTemp = " + temp);
        return temp;
    }

    /**
     * Single-tag read that fills the caller's EPC using code 0x8204. The same frame also reaches
     * listeners through onGetTagsId from parseResponses. The decoded payload is read as [5]
     * length, [6] RSSI, [7..8] count little-endian, [9] PC flag and the EPC from [10]; epc.id must
     * have room for that many bytes.
     */
    public boolean inventoryOnce(EPC epc, int timeout) {
        boolean ret = false;
        byte[] cmd;
        byte[] response = new byte[EPC_BUF_SIZE];
        int datalenth;

        if ((!btConnected) && (!usbConnected)) {
            return ret;
        }
        if (tagReporting) {
            return ret;
        }

        // Raised before sending: a reply parsed while it is false would reach the listeners but
        // never wake this call. Each return below clears it again.
        singleInventory = true;
        try {
            synchronized (lock) {
                cmd = new byte[7];
                cmd[0] = (byte) 0x04; //startInventory once
                cmd[1] = (byte) 0x82;
                cmd[2] = 0x00;
                cmd[3] = 0x00;
                cmd[4] = 0x00;
                cmd[5] = 0x00;
                cmd[6] = 0x00;
                sendPacket(cmd, cmd.length);

                // Waits the caller's timeout in ms; by Object.wait rules 0 waits until notified.
                lock.wait(timeout);
                if (!responseReady) {
                    Log.d(LOG_TAG, "*****inventoryOnce timeout");
                    singleInventory = false;
                    return ret;
                }
                responseReady = false;

                datalenth = (int) ((int) (respBuf[4] & 0xff)
                        | (int) (((respBuf[5] & 0xff) << 8))
                        | (int) (((respBuf[6] & 0xff) << 16))
                        | (int) ((respBuf[7] & 0xff) << 24));

                if (decodePacket(respBuf, (datalenth + 13), response, response.length)) {
                    if (response[0] == 0) {
                        ret = true;
                        epc.len = response[5];
                        epc.rssi = response[6];
                        epc.count = ((response[7] & 0xff) | ((response[8] & 0xff) << 8));
                        epc.isPC = response[9];
                        System.arraycopy(response, 10, epc.id, 0, epc.len);
                        Log.d(LOG_TAG, "*****inventoryOnce success = " + epc.id[0] + "," + epc.id[1] + "," + epc.rssi);
                    } else {
                        Log.d(LOG_TAG, "*****flag(FF) = " + (int) (response[5] & 0xff | ((response[6] & 0xff) << 8)) + "," + (int) (response[7] & 0xff | (response[8] & 0xff) << 8));
                    }
                } else {
                    Log.d(LOG_TAG, "*****inventoryOnce fail");
                    singleInventory = false;
                    return ret;
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        singleInventory = false;
        return ret;
    }

    /**
     * Starts continuous inventory with code 0x8206. Its RSP_INV_START reply wakes this call and
     * turns tagReporting on, after which tags arrive through onGetTagsId and many commands refuse
     * to run until inventoryStop.
     */
    public boolean inventoryStart() {
        boolean ret = false;

        if (((!btConnected) && (!usbConnected)) || (tagReporting)) {
            return false;
        }

        try {
            synchronized (lock) {
                byte[] cmd = new byte[7];
                byte[] response = new byte[EPC_BUF_SIZE];
                int datalenth;
                cmd[0] = (byte) 0x06;  //startInventory
                cmd[1] = (byte) 0x82;
                cmd[2] = 0x00;
                cmd[3] = 0x00;
                cmd[4] = 0x00;
                cmd[5] = 0x00;
                cmd[6] = 0x00;
                sendPacket(cmd, cmd.length);

                lock.wait(CONNECT_TIMEOUT_MS);
                if (!responseReady) {
                    Log.e(LOG_TAG, "*****inventoryStart timeout ");
                    return ret;
                }
                responseReady = false;

                datalenth = (int) ((int) (respBuf[4] & 0xff)
                        | (int) (((respBuf[5] & 0xff) << 8))
                        | (int) (((respBuf[6] & 0xff) << 16))
                        | (int) ((respBuf[7] & 0xff) << 24));

                if (decodePacket(respBuf, (datalenth + 13), response, response.length)) {
                    if (response[0] == 0) {
                        Log.d(LOG_TAG, "*****inventoryStart success ");
                        ret = true;
                    } else {
                        Log.d(LOG_TAG, "*****flag(FF) = " + (int) (response[5] & 0xff | ((response[6] & 0xff) << 8)) + "," + (int) (response[7] & 0xff | (response[8] & 0xff) << 8));
                    }
                } else {
                    Log.e(LOG_TAG, "*****inventoryStart fail ");
                    return ret;
                }
            }
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }

        return ret;
    }

    /**
     * Not gated on tagReporting, because it is the way out of reporting. Sends code 0x8208 and
     * waits up to 4000 ms; parseResponses clears tagReporting when the RSP_INV_STOP reply arrives,
     * whether or not this call is still waiting.
     */
    public boolean inventoryStop() {
        boolean ret = false;

        if ((!btConnected) && (!usbConnected)) {
            return ret;
        }

        try {
            synchronized (lock) {
                byte[] cmd = new byte[7];
                byte[] response = new byte[EPC_BUF_SIZE];
                int datalenth;
                cmd[0] = (byte) 0x08;  //stopInventory
                cmd[1] = (byte) 0x82;
                cmd[2] = 0x00;
                cmd[3] = 0x00;
                cmd[4] = 0x00;
                cmd[5] = 0x00;
                cmd[6] = 0x00;
                sendPacket(cmd, cmd.length);

                lock.wait(4000);
                if (!responseReady) {
                    Log.e(LOG_TAG, "*****inventoryStop timeout ");
                    return ret;
                }
                responseReady = false;

                datalenth = (int) ((int) (respBuf[4] & 0xff)
                        | (int) (((respBuf[5] & 0xff) << 8))
                        | (int) (((respBuf[6] & 0xff) << 16))
                        | (int) ((respBuf[7] & 0xff) << 24));

                if (decodePacket(respBuf, (datalenth + 13), response, response.length)) {
                    if (response[0] == 0) {
                        Log.d(LOG_TAG, "*****inventoryStop success ");
                        ret = true;
                    } else {
                        Log.d(LOG_TAG, "*****flag(FF) = " + (int) (response[5] & 0xff | ((response[6] & 0xff) << 8)) + "," + (int) (response[7] & 0xff | (response[8] & 0xff) << 8));
                    }
                } else {
                    Log.e(LOG_TAG, "*****inventoryStop fail ");
                    return ret;
                }
            }
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }

        return ret;
    }

    /**
     * Starts inventory filtered on an EPC with code 0x820A. Payload: EPC length, EPC bytes,
     * offset, length, 3 + epclen in all; a 12-byte EPC makes a 15-byte payload, a 22-byte command
     * and a 28-byte frame. offset and len keep only their low byte. The RSP_SELECT_START reply
     * turns tagReporting on.
     */
    public boolean inventorySelect(byte[] epc, int offset, int len) {
        boolean ret = false;
        int datalenth;
        int epclen;
        if (((!btConnected) && (!usbConnected)) || (tagReporting)) {
            return false;
        }

        try {
            synchronized (lock) {
                // The array's full length is sent as the EPC length, so callers pass an array
                // exactly as long as the EPC.
                epclen = epc.length;
                byte[] cmd = new byte[10 + epclen];
                byte[] response = new byte[EPC_BUF_SIZE];
                cmd[0] = (byte) 0x0a;    //StartInventorySelect
                cmd[1] = (byte) 0x82;
                cmd[2] = 0x00;
                cmd[3] = (byte) ((3 + epclen) & 0xff);
                cmd[4] = (byte) (((3 + epclen) >> 8) & 0xff);
                cmd[5] = (byte) (((3 + epclen) >> 16) & 0xff);
                cmd[6] = (byte) (((3 + epclen) >> 24) & 0xff);
                cmd[7] = (byte) epclen;
                System.arraycopy(epc, 0, cmd, 8, epclen);
                cmd[8 + epclen] = (byte) offset;
                cmd[9 + epclen] = (byte) len;

                sendPacket(cmd, cmd.length);

                lock.wait(CONNECT_TIMEOUT_MS);
                if (!responseReady) {
                    Log.d(LOG_TAG, "*****inventorySelectStart timeout ");
                    return ret;
                }
                responseReady = false;

                datalenth = (int) ((int) (respBuf[4] & 0xff)
                        | (int) (((respBuf[5] & 0xff) << 8))
                        | (int) (((respBuf[6] & 0xff) << 16))
                        | (int) ((respBuf[7] & 0xff) << 24));

                if (decodePacket(respBuf, (datalenth + 13), response, response.length)) {
                    if (response[0] == 0) {
                        Log.d(LOG_TAG, "*****inventorySelectStart success ");
                        ret = true;
                    } else {
                        Log.d(LOG_TAG, "*****flag(FF) = " + (int) (response[5] & 0xff | ((response[6] & 0xff) << 8)) + "," + (int) (response[7] & 0xff | (response[8] & 0xff) << 8));
                    }
                } else {
                    Log.d(LOG_TAG, "*****inventorySelectStart fail ");
                    return ret;
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Reads the stored filter with code 0x81AB. Payload: EPC length, EPC bytes, then offset and
     * length. Null when not connected, tags reported, timeout or a bad frame; a non-zero status
     * returns the new FilterCond unfilled.
     */
    public FilterCond getFilterCond() {
        FilterCond filtercond = new FilterCond();

        if (((!btConnected) && (!usbConnected)) || (tagReporting)) {
            return null;
        }

        try {
            synchronized (lock) {
                int datalenth;
                byte[] cmd = new byte[7];
                byte[] response = new byte[EPC_BUF_SIZE];
                cmd[0] = (byte) 0xab; //get filter condition
                cmd[1] = (byte) 0x81;
                cmd[2] = 0x00;
                cmd[3] = 0x00;
                cmd[4] = 0x00;
                cmd[5] = 0x00;
                cmd[6] = 0x00;
                sendPacket(cmd, cmd.length);

                lock.wait(CONNECT_TIMEOUT_MS);
                if (!responseReady) {
                    Log.d(LOG_TAG, "*****getFilterCond timeout ");
                    return null;
                }
                responseReady = false;

                datalenth = (int) ((int) (respBuf[4] & 0xff)
                        | (int) (((respBuf[5] & 0xff) << 8))
                        | (int) (((respBuf[6] & 0xff) << 16))
                        | (int) ((respBuf[7] & 0xff) << 24));

                if (decodePacket(respBuf, (datalenth + 13), response, response.length)) {
                    if (response[0] == 0) {
                        Log.d(LOG_TAG, "*****getFilterCond success ecplen=" + response[5] + ",epc=" + response[6] + " " + response[7]);
                        filtercond.epclen = (int) response[5];
                        // The offset and length bytes follow directly after the EPC, so their
                        // positions shift with epclen: a 4-byte EPC puts them at decoded indexes
                        // 10 and 11.
                        System.arraycopy(response, 6, filtercond.epc, 0, filtercond.epclen);
                        filtercond.floffset = (int) response[6 + filtercond.epclen];
                        filtercond.fllen = (int) response[7 + filtercond.epclen];
                    } else {
                        Log.d(LOG_TAG, "*****flag(FF) = " + (int) (response[5] & 0xff | ((response[6] & 0xff) << 8)) + "," + (int) (response[7] & 0xff | (response[8] & 0xff) << 8));
                    }
                } else {
                    Log.d(LOG_TAG, "*****getFilterCond fail ");
                    return null;
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return filtercond;
    }

    /**
     * Writes the filter with code 0x81AC in the same layout as inventorySelect. A filter length
     * larger than the EPC length is refused before sending, e.g. epclen 4 with fllen 6.
     */
    public boolean setFilterCond(FilterCond filtercond) {
        boolean ret = false;

        if (((!btConnected) && (!usbConnected)) || (tagReporting)) {
            return false;
        }

        if (filtercond.epclen < filtercond.fllen) {
            return false;
        }

        try {
            synchronized (lock) {
                int datalenth;
                byte[] cmd = new byte[10 + filtercond.epclen];
                byte[] response = new byte[EPC_BUF_SIZE];
                cmd[0] = (byte) 0xac;    //set filter condition
                cmd[1] = (byte) 0x81;
                cmd[2] = 0x00;
                cmd[3] = (byte) ((3 + filtercond.epclen) & 0xff);
                cmd[4] = (byte) (((3 + filtercond.epclen) >> 8) & 0xff);
                cmd[5] = (byte) (((3 + filtercond.epclen) >> 16) & 0xff);
                cmd[6] = (byte) (((3 + filtercond.epclen) >> 24) & 0xff);
                cmd[7] = (byte) filtercond.epclen;
                // An empty EPC is allowed; the payload is then just the length byte, offset and
                // length, 3 bytes.
                if (filtercond.epclen > 0) {
                    System.arraycopy(filtercond.epc, 0, cmd, 8, filtercond.epclen);
                }
                cmd[8 + filtercond.epclen] = (byte) filtercond.floffset;
                cmd[9 + filtercond.epclen] = (byte) filtercond.fllen;
                Log.d(LOG_TAG, "*****setFilterCond epclen=" + cmd[7] + ",epc=" + cmd[8] + " " + cmd[9]);

                sendPacket(cmd, cmd.length);

                lock.wait(CONNECT_TIMEOUT_MS);
                if (!responseReady) {
                    Log.d(LOG_TAG, "*****setFilterCond timeout ");
                    return ret;
                }
                responseReady = false;

                datalenth = (int) ((int) (respBuf[4] & 0xff)
                        | (int) (((respBuf[5] & 0xff) << 8))
                        | (int) (((respBuf[6] & 0xff) << 16))
                        | (int) ((respBuf[7] & 0xff) << 24));

                if (decodePacket(respBuf, (datalenth + 13), response, response.length)) {
                    if (response[0] == 0) {
                        Log.d(LOG_TAG, "*****setFilterCond success ");
                        ret = true;
                    } else {
                        Log.d(LOG_TAG, "*****flag(FF) = " + (int) (response[5] & 0xff | ((response[6] & 0xff) << 8)) + "," + (int) (response[7] & 0xff | (response[8] & 0xff) << 8));
                    }
                } else {
                    Log.d(LOG_TAG, "*****setFilterCond fail ");
                    return ret;
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Reads dlen bytes from a memory bank of the tag with this EPC, code 0x8281. start and dlen
     * must be even: 4 and 8 pass, 3 is refused. Payload: EPC length, EPC, bank, start and dlen as
     * 16-bit little-endian, then the 4-byte password, 10 + epclen bytes; a 12-byte EPC gives a
     * 35-byte frame. On success the payload's first two bytes give the count and the bytes after
     * them land in data.
     */
    public boolean readTag(byte[] epc, byte[] pwd, int bank, int start, int dlen, byte[] data) {
        boolean ret = false;
        int datalenth, datalen;
        int epclen;

        if (((!btConnected) && (!usbConnected)) || (tagReporting)) {
            return ret;
        }

        if ((start % 2 != 0) || ((dlen % 2) != 0)) {
            Log.d(LOG_TAG, "*****read len is odd ");
            return ret;
        }

        try {
            synchronized (lock) {
                epclen = epc.length;
                Log.d(LOG_TAG, "*****readTagData epclen = " + epclen);
                byte[] cmd = new byte[17 + epclen];
                byte[] response = new byte[EPC_BUF_SIZE];
                cmd[0] = (byte) 0x81;    //read tag
                cmd[1] = (byte) 0x82;
                cmd[2] = 0x00;
                cmd[3] = (byte) ((10 + epclen) & 0xff);
                cmd[4] = (byte) (((10 + epclen) >> 8) & 0xff);
                cmd[5] = (byte) (((10 + epclen) >> 16) & 0xff);
                cmd[6] = (byte) (((10 + epclen) >> 24) & 0xff);
                cmd[7] = (byte) epclen;
                System.arraycopy(epc, 0, cmd, 8, epclen);
                cmd[8 + epclen] = (byte) bank;
                cmd[9 + epclen] = (byte) (start & 0xff);
                cmd[10 + epclen] = (byte) ((start >> 8) & 0xff);
                cmd[11 + epclen] = (byte) (dlen & 0xff);
                cmd[12 + epclen] = (byte) ((dlen >> 8) & 0xff);
                // The password goes out last byte first: {0x11, 0x22, 0x33, 0x44} is sent as 44 33
                // 22 11, so pwd needs at least four bytes.
                cmd[13 + epclen] = pwd[3];
                cmd[14 + epclen] = pwd[2];
                cmd[15 + epclen] = pwd[1];
                cmd[16 + epclen] = pwd[0];

                sendPacket(cmd, cmd.length);

                lock.wait(CONNECT_TIMEOUT_MS);
                if (!responseReady) {
                    Log.d(LOG_TAG, "*****readTagData timeout");
                    return ret;
                }
                responseReady = false;

                datalenth = (int) ((int) (respBuf[4] & 0xff)
                        | (int) (((respBuf[5] & 0xff) << 8))
                        | (int) (((respBuf[6] & 0xff) << 16))
                        | (int) ((respBuf[7] & 0xff) << 24));

                if (decodePacket(respBuf, (datalenth + 13), response, response.length)) {
                    if (response[0] == 0) {
                        ret = true;
                        datalen = (response[5] & 0xff | (response[6] & 0xff) << 8);
                        Log.d(LOG_TAG, "*****readTagData datalen = " + datalen);
                        // data must have room for the count the sled returns, not just dlen.
                        System.arraycopy(response, 7, data, 0, datalen);
                    } else {
                        Log.d(LOG_TAG, "*****flag(FF) = " + (int) (response[5] & 0xff | ((response[6] & 0xff) << 8)) + "," + (int) (response[7] & 0xff | (response[8] & 0xff) << 8));
                    }
                } else {
                    return ret;
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Same layout as readTag with code 0x8282, plus wlen bytes of data appended: a 12-byte EPC
     * with 8 data bytes gives a 30-byte payload and a 43-byte frame. start and wlen must be even,
     * and data must hold wlen bytes. True only for a valid reply with status 0.
     */
    public boolean writeTag(byte[] epc, byte[] pwd, int bank, int start, int wlen, byte[] data) {
        boolean ret = false;
        int datalenth;
        int epclen;

        if (((!btConnected) && (!usbConnected)) || (tagReporting)) {
            return ret;
        }

        Log.d(LOG_TAG, "*****write offset = " + start);
        if ((start % 2 != 0) || (wlen % 2 != 0)) {
            return ret;
        }

        try {
            synchronized (lock) {
                epclen = epc.length;
                byte[] cmd = new byte[17 + epclen + wlen];
                byte[] response = new byte[EPC_BUF_SIZE];
                cmd[0] = (byte) 0x82;    //write tag
                cmd[1] = (byte) 0x82;
                cmd[2] = 0x00;
                cmd[3] = (byte) ((10 + epclen + wlen) & 0xff);
                cmd[4] = (byte) (((10 + epclen + wlen) >> 8) & 0xff);
                cmd[5] = (byte) (((10 + epclen + wlen) >> 16) & 0xff);
                cmd[6] = (byte) (((10 + epclen + wlen) >> 24) & 0xff);
                cmd[7] = (byte) epclen;
                System.arraycopy(epc, 0, cmd, 8, epclen);
                cmd[8 + epclen] = (byte) bank;
                cmd[9 + epclen] = (byte) (start & 0xff);
                cmd[10 + epclen] = (byte) ((start >> 8) & 0xff);
                cmd[11 + epclen] = (byte) (wlen & 0xff);
                cmd[12 + epclen] = (byte) ((wlen >> 8) & 0xff);
                cmd[13 + epclen] = pwd[3];
                cmd[14 + epclen] = pwd[2];
                cmd[15 + epclen] = pwd[1];
                cmd[16 + epclen] = pwd[0];
                System.arraycopy(data, 0, cmd, 17 + epclen, wlen);

                sendPacket(cmd, cmd.length);

                lock.wait(CONNECT_TIMEOUT_MS);
                if (!responseReady) {
                    return ret;
                }
                responseReady = false;

                datalenth = (int) ((int) (respBuf[4] & 0xff)
                        | (int) (((respBuf[5] & 0xff) << 8))
                        | (int) (((respBuf[6] & 0xff) << 16))
                        | (int) ((respBuf[7] & 0xff) << 24));

                if (decodePacket(respBuf, (datalenth + 13), response, response.length)) {
                    if (response[0] == 0) {
                        Log.d(LOG_TAG, "*****writeTagData success");
                        ret = true;
                    } else {
                        Log.d(LOG_TAG, "*****flag(FF) = " + (int) (response[5] & 0xff | ((response[6] & 0xff) << 8)) + "," + (int) (response[7] & 0xff | (response[8] & 0xff) << 8));
                    }
                } else {
                    Log.d(LOG_TAG, "*****writeTagData fail");
                    return ret;
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Like writeTag with code 0x8284, but start must be a multiple of 4 (0, 4, 8 ...), while wlen
     * only needs to be even.
     */
    public boolean writeTagWord(byte[] epc, byte[] pwd, int bank, int start, int wlen, byte[] data) {
        boolean ret = false;
        int datalenth;
        int epclen;

        if (((!btConnected) && (!usbConnected)) || (tagReporting)) {
            return ret;
        }

        if (((start % 4) != 0) || ((wlen % 2) != 0)) {
            return ret;
        }

        try {
            synchronized (lock) {
                epclen = epc.length;
                byte[] cmd = new byte[17 + epclen + wlen];
                byte[] response = new byte[EPC_BUF_SIZE];
                cmd[0] = (byte) 0x84;    //write tag word
                cmd[1] = (byte) 0x82;
                cmd[2] = 0x00;
                cmd[3] = (byte) ((10 + epclen + wlen) & 0xff);
                cmd[4] = (byte) (((10 + epclen + wlen) >> 8) & 0xff);
                cmd[5] = (byte) (((10 + epclen + wlen) >> 16) & 0xff);
                cmd[6] = (byte) (((10 + epclen + wlen) >> 24) & 0xff);
                cmd[7] = (byte) epclen;
                System.arraycopy(epc, 0, cmd, 8, epclen);
                cmd[8 + epclen] = (byte) bank;
                cmd[9 + epclen] = (byte) (start & 0xff);
                cmd[10 + epclen] = (byte) ((start >> 8) & 0xff);
                cmd[11 + epclen] = (byte) (wlen & 0xff);
                cmd[12 + epclen] = (byte) ((wlen >> 8) & 0xff);
                cmd[13 + epclen] = pwd[3];
                cmd[14 + epclen] = pwd[2];
                cmd[15 + epclen] = pwd[1];
                cmd[16 + epclen] = pwd[0];
                System.arraycopy(data, 0, cmd, 17 + epclen, wlen);

                sendPacket(cmd, cmd.length);

                lock.wait(CONNECT_TIMEOUT_MS);
                if (!responseReady) {
                    return ret;
                }
                responseReady = false;

                datalenth = (int) ((int) (respBuf[4] & 0xff)
                        | (int) (((respBuf[5] & 0xff) << 8))
                        | (int) (((respBuf[6] & 0xff) << 16))
                        | (int) ((respBuf[7] & 0xff) << 24));

                if (decodePacket(respBuf, (datalenth + 13), response, response.length)) {
                    if (response[0] == 0) {
                        ret = true;
                    } else {
                        Log.d(LOG_TAG, "*****flag(FF) = " + (int) (response[5] & 0xff | ((response[6] & 0xff) << 8)) + "," + (int) (response[7] & 0xff | (response[8] & 0xff) << 8));
                    }
                } else {
                    return ret;
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Code 0x8286 with readTag's layout and elen in the length field, no data bytes; start and
     * elen must be even.
     */
    public boolean eraseTag(byte[] epc, byte[] pwd, int bank, int start, int elen) {
        boolean ret = false;
        int datalenth;
        int epclen;

        if (((!btConnected) && (!usbConnected)) || (tagReporting)) {
            return ret;
        }

        if ((start % 2 != 0) || (elen % 2 != 0)) {
            return ret;
        }

        try {
            synchronized (lock) {
                epclen = epc.length;
                byte[] cmd = new byte[17 + epclen];
                byte[] response = new byte[EPC_BUF_SIZE];
                cmd[0] = (byte) 0x86;    //erase tag
                cmd[1] = (byte) 0x82;
                cmd[2] = 0x00;
                cmd[3] = (byte) ((10 + epclen) & 0xff);
                cmd[4] = (byte) (((10 + epclen) >> 8) & 0xff);
                cmd[5] = (byte) (((10 + epclen) >> 16) & 0xff);
                cmd[6] = (byte) (((10 + epclen) >> 24) & 0xff);
                cmd[7] = (byte) epclen;
                System.arraycopy(epc, 0, cmd, 8, epclen);
                cmd[8 + epclen] = (byte) bank;
                cmd[9 + epclen] = (byte) (start & 0xff);
                cmd[10 + epclen] = (byte) ((start >> 8) & 0xff);
                cmd[11 + epclen] = (byte) (elen & 0xff);
                cmd[12 + epclen] = (byte) ((elen >> 8) & 0xff);
                cmd[13 + epclen] = pwd[3];
                cmd[14 + epclen] = pwd[2];
                cmd[15 + epclen] = pwd[1];
                cmd[16 + epclen] = pwd[0];

                sendPacket(cmd, cmd.length);

                lock.wait(CONNECT_TIMEOUT_MS);
                if (!responseReady) {
                    return ret;
                }
                responseReady = false;

                datalenth = (int) ((int) (respBuf[4] & 0xff)
                        | (int) (((respBuf[5] & 0xff) << 8))
                        | (int) (((respBuf[6] & 0xff) << 16))
                        | (int) ((respBuf[7] & 0xff) << 24));

                if (decodePacket(respBuf, (datalenth + 13), response, response.length)) {
                    if (response[0] == 0) {
                        ret = true;
                    } else {
                        Log.d(LOG_TAG, "*****flag(FF) = " + (int) (response[5] & 0xff | ((response[6] & 0xff) << 8)) + "," + (int) (response[7] & 0xff | (response[8] & 0xff) << 8));
                    }
                } else {
                    return ret;
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Code 0x8288. Payload: EPC length, EPC, password last byte first, then one mask byte, 6 +
     * epclen bytes; only the low 8 bits of mask are sent.
     */
    public boolean lockTag(byte[] epc, byte[] pwd, int mask) {
        boolean ret = false;
        int datalenth;
        int epclen;

        if (((!btConnected) && (!usbConnected)) || (tagReporting)) {
            return ret;
        }

        try {
            synchronized (lock) {
                epclen = epc.length;
                byte[] cmd = new byte[13 + epclen];
                byte[] response = new byte[EPC_BUF_SIZE];
                cmd[0] = (byte) 0x88;    //lock tag
                cmd[1] = (byte) 0x82;
                cmd[2] = 0x00;
                cmd[3] = (byte) ((6 + epclen) & 0xff);
                cmd[4] = (byte) (((6 + epclen) >> 8) & 0xff);
                cmd[5] = (byte) (((6 + epclen) >> 16) & 0xff);
                cmd[6] = (byte) (((6 + epclen) >> 24) & 0xff);
                cmd[7] = (byte) epclen;
                System.arraycopy(epc, 0, cmd, 8, epclen);
                cmd[8 + epclen] = pwd[3];
                cmd[9 + epclen] = pwd[2];
                cmd[10 + epclen] = pwd[1];
                cmd[11 + epclen] = pwd[0];
                cmd[12 + epclen] = (byte) (mask);

                sendPacket(cmd, cmd.length);

                lock.wait(CONNECT_TIMEOUT_MS);
                if (!responseReady) {
                    Log.d(LOG_TAG, "*****lockTag timeout");
                    return ret;
                }
                responseReady = false;

                datalenth = (int) ((int) (respBuf[4] & 0xff)
                        | (int) (((respBuf[5] & 0xff) << 8))
                        | (int) (((respBuf[6] & 0xff) << 16))
                        | (int) ((respBuf[7] & 0xff) << 24));

                if (decodePacket(respBuf, (datalenth + 13), response, response.length)) {
                    if (response[0] == 0) {
                        Log.d(LOG_TAG, "*****lockTag success");
                        ret = true;
                    } else {
                        Log.d(LOG_TAG, "*****flag(FF) = " + (int) (response[5] & 0xff | ((response[6] & 0xff) << 8)) + "," + (int) (response[7] & 0xff | (response[8] & 0xff) << 8));
                    }
                } else {
                    Log.d(LOG_TAG, "*****lockTag fail");
                    return ret;
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Code 0x828A. Payload: EPC length, EPC and password last byte first, 5 + epclen bytes; true
     * only for a valid reply with status 0.
     */
    public boolean killTag(byte[] epc, byte[] pwd) {
        boolean ret = false;
        int datalenth;
        int epclen;

        if (((!btConnected) && (!usbConnected)) || (tagReporting)) {
            return ret;
        }

        try {
            synchronized (lock) {
                epclen = epc.length;
                byte[] cmd = new byte[12 + epclen];
                byte[] response = new byte[EPC_BUF_SIZE];
                cmd[0] = (byte) 0x8a;    //kill tag
                cmd[1] = (byte) 0x82;
                cmd[2] = 0x00;
                cmd[3] = (byte) ((5 + epclen) & 0xff);
                cmd[4] = (byte) (((5 + epclen) >> 8) & 0xff);
                cmd[5] = (byte) (((5 + epclen) >> 16) & 0xff);
                cmd[6] = (byte) (((5 + epclen) >> 24) & 0xff);
                cmd[7] = (byte) epclen;
                System.arraycopy(epc, 0, cmd, 8, epclen);
                cmd[8 + epclen] = pwd[3];
                cmd[9 + epclen] = pwd[2];
                cmd[10 + epclen] = pwd[1];
                cmd[11 + epclen] = pwd[0];

                sendPacket(cmd, cmd.length);

                lock.wait(CONNECT_TIMEOUT_MS);
                if (!responseReady) {
                    Log.d(LOG_TAG, "*****killTag timeout");
                    return ret;
                }
                responseReady = false;

                datalenth = (int) ((int) (respBuf[4] & 0xff)
                        | (int) (((respBuf[5] & 0xff) << 8))
                        | (int) (((respBuf[6] & 0xff) << 16))
                        | (int) ((respBuf[7] & 0xff) << 24));

                if (decodePacket(respBuf, (datalenth + 13), response, response.length)) {
                    if (response[0] == 0) {
                        Log.d(LOG_TAG, "*****killTag success");
                        ret = true;
                    } else {
                        Log.d(LOG_TAG, "*****flag(FF) = " + (int) (response[5] & 0xff | ((response[6] & 0xff) << 8)) + "," + (int) (response[7] & 0xff | (response[8] & 0xff) << 8));
                    }
                } else {
                    Log.d(LOG_TAG, "*****killTag fail");
                    return ret;
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Reads the sled's stored tag count with code 0x8261 as a little-endian 32-bit value; -1 on
     * any failure or while tags are reported.
     */
    public int getTagCount() {
        int count = -1;
        int datalenth;

        if (((!btConnected) && (!usbConnected)) || (tagReporting)) {
            return count;
        }

        try {
            synchronized (lock) {
                byte[] cmd = new byte[7];
                byte[] response = new byte[EPC_BUF_SIZE];
                cmd[0] = (byte) 0x61;    //get count
                cmd[1] = (byte) 0x82;
                cmd[2] = 0x00;
                cmd[3] = 0x00;
                cmd[4] = 0x00;
                cmd[5] = 0x00;
                cmd[6] = 0x00;
                sendPacket(cmd, cmd.length);

                lock.wait(CONNECT_TIMEOUT_MS);
                if (!responseReady) {
                    return count;
                }
                responseReady = false;

                datalenth = (int) ((int) (respBuf[4] & 0xff)
                        | (int) (((respBuf[5] & 0xff) << 8))
                        | (int) (((respBuf[6] & 0xff) << 16))
                        | (int) ((respBuf[7] & 0xff) << 24));

                if (decodePacket(respBuf, (datalenth + 13), response, response.length)) {
                    if (response[0] == 0) {
                        count = (int) ((int) (response[5] & 0xff)
                                | (int) (((response[6] & 0xff) << 8))
                                | (int) (((response[7] & 0xff) << 16))
                                | (int) ((response[8] & 0xff) << 24));
                    } else {
                        Log.d(LOG_TAG, "*****flag(FF) = " + (int) (response[5] & 0xff | ((response[6] & 0xff) << 8)) + "," + (int) (response[7] & 0xff | (response[8] & 0xff) << 8));
                    }
                } else {
                    return count;
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Asks the sled to upload num stored tags, code 0x8262. The reply is RSP_TAG_UPLOAD_START, so
     * parseResponses turns tagReporting on and the uploaded tags arrive through onGetTagsId until
     * RSP_TAG_UPLOAD_END clears it.
     */
    public boolean getOffTags(int num) {
        boolean ret = false;
        int datalenth;

        if (((!btConnected) && (!usbConnected)) || (tagReporting)) {
            return false;
        }

        try {
            synchronized (lock) {
                byte[] cmd = new byte[11];
                byte[] response = new byte[EPC_BUF_SIZE];
                cmd[0] = (byte) 0x62;    //getoffTag
                cmd[1] = (byte) 0x82;
                cmd[2] = 0x00;
                cmd[3] = (byte) (0x04);
                cmd[4] = 0x00;
                cmd[5] = 0x00;
                cmd[6] = 0x00;
                // num goes out little-endian: 1000 becomes E8 03 00 00.
                cmd[7] = (byte) (num & 0xff);
                cmd[8] = (byte) ((num >> 8) & 0xff);
                cmd[9] = (byte) ((num >> 16) & 0xff);
                cmd[10] = (byte) ((num >> 24) & 0xff);

                sendPacket(cmd, cmd.length);

                lock.wait(CONNECT_TIMEOUT_MS);
                if (!responseReady) {
                    Log.d(LOG_TAG, "*****getOffTags timeout ");
                    return ret;
                }
                responseReady = false;

                datalenth = (int) ((int) (respBuf[4] & 0xff)
                        | (int) (((respBuf[5] & 0xff) << 8))
                        | (int) (((respBuf[6] & 0xff) << 16))
                        | (int) ((respBuf[7] & 0xff) << 24));

                if (decodePacket(respBuf, (datalenth + 13), response, response.length)) {
                    if (response[0] == 0) {
                        Log.d(LOG_TAG, "*****getOffTags success ");
                        ret = true;
                    } else {
                        Log.d(LOG_TAG, "*****flag(FF) = " + (int) (response[5] & 0xff | ((response[6] & 0xff) << 8)) + "," + (int) (response[7] & 0xff | (response[8] & 0xff) << 8));
                    }
                } else {
                    Log.d(LOG_TAG, "*****getOffTags fail ");
                    return ret;
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Not gated on tagReporting, so it can end an upload in progress; its reply with code 0x8264
     * is RSP_TAG_UPLOAD_END, which clears the flag.
     */
    public boolean stopGetOffTags() {
        boolean ret = false;
        int datalenth;

        if ((!btConnected) && (!usbConnected)) {
            return ret;
        }

        try {
            synchronized (lock) {
                byte[] cmd = new byte[7];
                byte[] response = new byte[EPC_BUF_SIZE];
                cmd[0] = (byte) 0x64;    //stopgetoffTag
                cmd[1] = (byte) 0x82;
                cmd[2] = 0x00;
                cmd[3] = 0x00;
                cmd[4] = 0x00;
                cmd[5] = 0x00;
                cmd[6] = 0x00;
                sendPacket(cmd, cmd.length);

                lock.wait(CONNECT_TIMEOUT_MS);
                if (!responseReady) {
                    Log.d(LOG_TAG, "*****stopGetOffTags timeout ");
                    return ret;
                }
                responseReady = false;

                datalenth = (int) ((int) (respBuf[4] & 0xff)
                        | (int) (((respBuf[5] & 0xff) << 8))
                        | (int) (((respBuf[6] & 0xff) << 16))
                        | (int) ((respBuf[7] & 0xff) << 24));

                if (decodePacket(respBuf, (datalenth + 13), response, response.length)) {
                    if (response[0] == 0) {
                        Log.d(LOG_TAG, "*****stopGetOffTags success ");
                        ret = true;
                    } else {
                        Log.d(LOG_TAG, "*****flag(FF) = " + (int) (response[5] & 0xff | ((response[6] & 0xff) << 8)) + "," + (int) (response[7] & 0xff | (response[8] & 0xff) << 8));
                    }
                } else {
                    Log.d(LOG_TAG, "*****stopGetOffTags fail ");
                    return ret;
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Clears the sled's stored tags with code 0x8266; refused while tags are reported.
     */
    public boolean clearTagBuffer() {
        boolean ret = false;
        int datalenth;
        if (((!btConnected) && (!usbConnected)) || (tagReporting)) {
            return ret;
        }

        try {
            synchronized (lock) {
                byte[] cmd = new byte[7];
                byte[] response = new byte[EPC_BUF_SIZE];
                cmd[0] = (byte) 0x66;    //clear
                cmd[1] = (byte) 0x82;
                cmd[2] = 0x00;
                cmd[3] = 0x00;
                cmd[4] = 0x00;
                cmd[5] = 0x00;
                cmd[6] = 0x00;
                sendPacket(cmd, cmd.length);

                lock.wait(CONNECT_TIMEOUT_MS);
                if (!responseReady) {
                    return ret;
                }
                responseReady = false;

                datalenth = (int) ((int) (respBuf[4] & 0xff)
                        | (int) (((respBuf[5] & 0xff) << 8))
                        | (int) (((respBuf[6] & 0xff) << 16))
                        | (int) ((respBuf[7] & 0xff) << 24));

                if (decodePacket(respBuf, (datalenth + 13), response, response.length)) {
                    if (response[0] == 0) {
                        ret = true;
                    } else {
                        Log.d(LOG_TAG, "*****flag(FF) = " + (int) (response[5] & 0xff | ((response[6] & 0xff) << 8)) + "," + (int) (response[7] & 0xff | (response[8] & 0xff) << 8));
                    }
                } else {
                    return ret;
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Reads inventory parameters with code 0x8103 from a fixed payload: profile, session, a flag
     * byte, initQ, minQ, maxQ, retryCount and threshold, each a signed byte. Null when not
     * connected, tags reported, timeout or a bad frame.
     */
    public InvParam getInvParam() {
        InvParam invparam = new InvParam();
        int datalenth;

        if (((!btConnected) && (!usbConnected)) || (tagReporting)) {
            return null;
        }

        try {
            synchronized (lock) {
                byte[] cmd = new byte[7];
                byte[] response = new byte[EPC_BUF_SIZE];
                cmd[0] = (byte) 0x03;
                cmd[1] = (byte) 0x81;
                cmd[2] = 0x00;
                cmd[3] = 0x00;
                cmd[4] = 0x00;
                cmd[5] = 0x00;
                cmd[6] = 0x00;
                sendPacket(cmd, cmd.length);

                lock.wait(CONNECT_TIMEOUT_MS);
                if (!responseReady) {
                    return null;
                }
                responseReady = false;

                datalenth = (int) ((int) (respBuf[4] & 0xff)
                        | (int) (((respBuf[5] & 0xff) << 8))
                        | (int) (((respBuf[6] & 0xff) << 16))
                        | (int) ((respBuf[7] & 0xff) << 24));

                if (decodePacket(respBuf, (datalenth + 13), response, response.length)) {
                    if (response[0] == 0) {
                        invparam.profile = (int) (response[5]);
                        invparam.session = (int) (response[6]);
                        // Flag byte bits 0, 1 and 2 hold target, tagfocus and toggletarget: 0x05
                        // gives 1, 0 and 1.
                        invparam.target = (byte) (response[7] & 0x01);
                        invparam.tagfocus = (byte) (response[7] >> 1 & 0x01);
                        invparam.toggletarget = (byte) (response[7] >> 2 & 0x01);
                        invparam.initQ = (int) (response[8]);
                        invparam.minQ = (int) (response[9]);
                        invparam.maxQ = (int) (response[10]);
                        invparam.retryCount = (int) (response[11]);
                        invparam.threshold = (int) (response[12]);
                    } else {
                        Log.d(LOG_TAG, "*****flag(FF) = " + (int) (response[5] & 0xff | ((response[6] & 0xff) << 8)) + "," + (int) (response[7] & 0xff | (response[8] & 0xff) << 8));
                    }
                } else {
                    return null;
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return invparam;
    }

    /**
     * Writes the eight parameter bytes back as an 8-byte payload with code 0x8104; refused while
     * tags are reported.
     */
    public boolean setInvParam(InvParam invparam) {
        boolean ret = false;
        int datalenth;

        if (((!btConnected) && (!usbConnected)) || (tagReporting)) {
            return ret;
        }

        try {
            synchronized (lock) {
                byte[] cmd = new byte[15];
                byte[] response = new byte[EPC_BUF_SIZE];
                cmd[0] = (byte) 0x04;
                cmd[1] = (byte) 0x81;
                cmd[2] = 0x00;
                cmd[3] = 0x08;
                cmd[4] = 0x00;
                cmd[5] = 0x00;
                cmd[6] = 0x00;
                cmd[7] = (byte) (invparam.profile & 0xff);
                cmd[8] = (byte) (invparam.session & 0xff);
                // The flag byte is rebuilt from target, tagfocus << 1 and toggletarget << 2, each
                // masked to 0x0f: 1, 1 and 0 give 0x03.
                cmd[9] = (byte) ((invparam.target & 0x0f) | (invparam.tagfocus << 1 & 0x0f) | (invparam.toggletarget << 2 & 0x0f));
                cmd[10] = (byte) (invparam.initQ & 0xff);
                cmd[11] = (byte) (invparam.minQ & 0xff);
                cmd[12] = (byte) (invparam.maxQ & 0xff);
                cmd[13] = (byte) (invparam.retryCount & 0xff);
                cmd[14] = (byte) (invparam.threshold & 0xff);

                sendPacket(cmd, cmd.length);

                lock.wait(CONNECT_TIMEOUT_MS);
                if (!responseReady) {
                    return ret;
                }
                responseReady = false;

                datalenth = (int) ((int) (respBuf[4] & 0xff)
                        | (int) (((respBuf[5] & 0xff) << 8))
                        | (int) (((respBuf[6] & 0xff) << 16))
                        | (int) ((respBuf[7] & 0xff) << 24));

                if (decodePacket(respBuf, (datalenth + 13), response, response.length)) {
                    if (response[0] == 0) {
                        ret = true;
                    } else {
                        Log.d(LOG_TAG, "*****flag(FF) = " + (int) (response[5] & 0xff | ((response[6] & 0xff) << 8)) + "," + (int) (response[7] & 0xff | (response[8] & 0xff) << 8));
                    }
                } else {
                    return ret;
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Reads template num, 0..9, with code 0x8101 and a 1-byte payload. The reply payload skips one
     * byte, then holds a 20-byte zero-padded name and the eight inventory bytes in getInvParam's
     * order, decoded the same way.
     */
    public TmplParam getTmplParam(int num) {
        TmplParam tmplparm = new TmplParam();
        int datalenth;

        if (((!btConnected) && (!usbConnected)) || (tagReporting)) {
            return null;
        }

        if ((num > 9) || (num < 0)) {
            return null;
        }

        try {
            synchronized (lock) {
                byte[] cmd = new byte[8];
                byte[] response = new byte[EPC_BUF_SIZE];
                cmd[0] = (byte) 0x01;
                cmd[1] = (byte) 0x81;
                cmd[2] = 0x00;
                cmd[3] = 0x01;
                cmd[4] = 0x00;
                cmd[5] = 0x00;
                cmd[6] = 0x00;
                cmd[7] = (byte) (num & 0xff);

                sendPacket(cmd, cmd.length);

                lock.wait(CONNECT_TIMEOUT_MS);
                if (!responseReady) {
                    return null;
                }
                responseReady = false;

                datalenth = (int) ((int) (respBuf[4] & 0xff)
                        | (int) (((respBuf[5] & 0xff) << 8))
                        | (int) (((respBuf[6] & 0xff) << 16))
                        | (int) ((respBuf[7] & 0xff) << 24));

                if (decodePacket(respBuf, (datalenth + 13), response, response.length)) {
                    if (response[0] == 0) {
                        byte[] info = new byte[20];
                        // Decoded index 6 is payload byte 1, so the name spans payload bytes 1..20
                        // and the parameters start at payload byte 21.
                        System.arraycopy(response, 6, info, 0, 20);
                        byte[] temp = trimNullBytes(info);
                        Log.d(LOG_TAG, "*****getTmplParm name: " + info[0] + "," + info[1] + "," + info[2] + "," + info[3] + "," + info[4] + "," +
                                info[5] + "," + info[6] + "," + info[7]);
                        Log.d(LOG_TAG, "*****getTmplParm temp len: " + temp.length);
                        tmplparm.name = new String(temp);
                        tmplparm.profile = (int) (response[26]);
                        tmplparm.session = (int) (response[27]);
                        tmplparm.target = (byte) (response[28] & 0x01);
                        tmplparm.tagfocus = (byte) (response[28] >> 1 & 0x01);
                        tmplparm.toggletarget = (byte) (response[28] >> 2 & 0x01);
                        tmplparm.initQ = (int) (response[29]);
                        tmplparm.minQ = (int) (response[30]);
                        tmplparm.maxQ = (int) (response[31]);
                        tmplparm.retryCount = (int) (response[32]);
                        tmplparm.threshold = (int) (response[33]);
                    } else {
                        Log.d(LOG_TAG, "*****flag(FF) = " + (int) (response[5] & 0xff | ((response[6] & 0xff) << 8)) + "," + (int) (response[7] & 0xff | (response[8] & 0xff) << 8));
                    }
                } else {
                    return null;
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return tmplparm;
    }

    /**
     * Only templates 2..9 can be written; 0 and 1 are refused before sending. Payload of 29 bytes
     * with code 0x8102: number, a 20-byte name padded or cut as in setSledName, and the eight
     * parameter bytes packed as in setInvParam.
     */
    public boolean setTmplParam(int num, TmplParam tmplparm) {
        boolean ret = false;
        int datalenth;

        if (((!btConnected) && (!usbConnected)) || (tagReporting)) {
            return ret;
        }

        if ((num > 9) || (num < 2)) {
            return ret;
        }

        try {
            synchronized (lock) {
                byte[] cmd = new byte[36];
                byte[] response = new byte[EPC_BUF_SIZE];
                byte[] data = new byte[20];
                byte[] temp = tmplparm.name.getBytes();
                System.arraycopy(temp, 0, data, 0, data.length > temp.length ? temp.length : data.length);

                cmd[0] = (byte) 0x02;
                cmd[1] = (byte) 0x81;
                cmd[2] = 0x00;
                // 29 = 1 number byte + 20 name bytes + 8 parameter bytes; the frame is 42 bytes.
                cmd[3] = 29;
                cmd[4] = 0x00;
                cmd[5] = 0x00;
                cmd[6] = 0x00;
                cmd[7] = (byte) num;
                System.arraycopy(data, 0, cmd, 8, 20);
                cmd[28] = (byte) (tmplparm.profile & 0xff);
                cmd[29] = (byte) (tmplparm.session & 0xff);
                cmd[30] = (byte) ((tmplparm.target & 0x0f) | (tmplparm.tagfocus << 1 & 0x0f) | (tmplparm.toggletarget << 2 & 0x0f));
                cmd[31] = (byte) (tmplparm.initQ & 0xff);
                cmd[32] = (byte) (tmplparm.minQ & 0xff);
                cmd[33] = (byte) (tmplparm.maxQ & 0xff);
                cmd[34] = (byte) (tmplparm.retryCount & 0xff);
                cmd[35] = (byte) (tmplparm.threshold & 0xff);

                sendPacket(cmd, cmd.length);

                lock.wait(CONNECT_TIMEOUT_MS);
                if (!responseReady) {
                    Log.d(LOG_TAG, "*****setTmplParm timeout");
                    return ret;
                }
                responseReady = false;

                datalenth = (int) ((int) (respBuf[4] & 0xff)
                        | (int) (((respBuf[5] & 0xff) << 8))
                        | (int) (((respBuf[6] & 0xff) << 16))
                        | (int) ((respBuf[7] & 0xff) << 24));

                if (decodePacket(respBuf, (datalenth + 13), response, response.length)) {
                    if (response[0] == 0) {
                        Log.d(LOG_TAG, "*****setTmplParm success");
                        ret = true;
                    } else {
                        Log.d(LOG_TAG, "*****flag(FF) = " + (int) (response[5] & 0xff | ((response[6] & 0xff) << 8)) + "," + (int) (response[7] & 0xff | (response[8] & 0xff) << 8));
                    }
                } else {
                    Log.d(LOG_TAG, "*****setTmplParm fail");
                    return ret;
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Sends code 0x7000 under lock and returns without waiting for a reply; refused while tags are
     * reported.
     */
    public void sendQueryStart() {
        byte[] cmd = new byte[7];

        if (((!btConnected) && (!usbConnected)) || (tagReporting)) {
            return;
        }

        synchronized (lock) {
            cmd[0] = (byte) 0x00;    //start query
            cmd[1] = (byte) 0x70;
            cmd[2] = 0x00;
            cmd[3] = 0x04;
            cmd[4] = 0x00;
            cmd[5] = 0x00;
            cmd[6] = 0x00;

            sendPacket(cmd, cmd.length);
        }
    }

    /**
     * Sends code 0x7001 under lock without waiting for a reply; refused while tags are reported.
     */
    public void sendQueryStop() {
        byte[] cmd = new byte[7];
        if (((!btConnected) && (!usbConnected)) || (tagReporting)) {
            return;
        }

        synchronized (lock) {
            cmd[0] = (byte) 0x01;    //stop query
            cmd[1] = (byte) 0x70;
            cmd[2] = 0x00;
            cmd[3] = 0x00;
            cmd[4] = 0x00;
            cmd[5] = 0x00;
            cmd[6] = 0x00;

            sendPacket(cmd, cmd.length);
        }
    }

    /**
     * Reads the number of stored barcodes with code 0x8721 as a little-endian 32-bit value; -1 on
     * any failure.
     */
    public int getOffBarcodeCount() {
        int count = -1;
        int datalenth;
        if (((!btConnected) && (!usbConnected)) || (tagReporting)) {
            return count;
        }

        try {
            synchronized (lock) {
                byte[] cmd = new byte[7];
                byte[] response = new byte[EPC_BUF_SIZE];
                cmd[0] = (byte) 0x21;    //get offline barcode count
                cmd[1] = (byte) 0x87;
                cmd[2] = 0x00;
                cmd[3] = 0x00;
                cmd[4] = 0x00;
                cmd[5] = 0x00;
                cmd[6] = 0x00;
                sendPacket(cmd, cmd.length);

                lock.wait(CONNECT_TIMEOUT_MS);
                if (!responseReady) {
                    return count;
                }
                responseReady = false;

                datalenth = (int) ((int) (respBuf[4] & 0xff)
                        | (int) (((respBuf[5] & 0xff) << 8))
                        | (int) (((respBuf[6] & 0xff) << 16))
                        | (int) ((respBuf[7] & 0xff) << 24));

                if (decodePacket(respBuf, (datalenth + 13), response, response.length)) {
                    if (response[0] == 0) {
                        count = (int) ((int) (response[5] & 0xff)
                                | (int) (((response[6] & 0xff) << 8))
                                | (int) (((response[7] & 0xff) << 16))
                                | (int) ((response[8] & 0xff) << 24));
                    } else {
                        Log.d(LOG_TAG, "*****flag(FF) = " + (int) (response[5] & 0xff | ((response[6] & 0xff) << 8)) + "," + (int) (response[7] & 0xff | (response[8] & 0xff) << 8));
                    }
                } else {
                    return count;
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Asks for num stored barcodes with code 0x8724 and a 4-byte little-endian count. The reply is
     * RSP_BARCODE_UPLOAD_START, which turns tagReporting on until RSP_BARCODE_UPLOAD_END clears
     * it.
     */
    public boolean startGetOffBarcodes(int num) {
        boolean ret = false;
        int datalenth;

        if (((!btConnected) && (!usbConnected)) || (tagReporting)) {
            return false;
        }

        try {
            synchronized (lock) {
                byte[] cmd = new byte[11];
                byte[] response = new byte[EPC_BUF_SIZE];
                cmd[0] = (byte) 0x24;    //start get offline barcodes
                cmd[1] = (byte) 0x87;
                cmd[2] = 0x00;
                cmd[3] = (byte) (0x04);
                cmd[4] = 0x00;
                cmd[5] = 0x00;
                cmd[6] = 0x00;
                cmd[7] = (byte) (num & 0xff);
                cmd[8] = (byte) ((num >> 8) & 0xff);
                cmd[9] = (byte) ((num >> 16) & 0xff);
                cmd[10] = (byte) ((num >> 24) & 0xff);

                sendPacket(cmd, cmd.length);

                lock.wait(CONNECT_TIMEOUT_MS);
                if (!responseReady) {
                    Log.d(LOG_TAG, "*****getOffTags timeout ");
                    return ret;
                }
                responseReady = false;

                datalenth = (int) ((int) (respBuf[4] & 0xff)
                        | (int) (((respBuf[5] & 0xff) << 8))
                        | (int) (((respBuf[6] & 0xff) << 16))
                        | (int) ((respBuf[7] & 0xff) << 24));

                if (decodePacket(respBuf, (datalenth + 13), response, response.length)) {
                    if (response[0] == 0) {
                        Log.d(LOG_TAG, "*****getOffTags success ");
                        ret = true;
                    } else {
                        Log.d(LOG_TAG, "*****flag(FF) = " + (int) (response[5] & 0xff | ((response[6] & 0xff) << 8)) + "," + (int) (response[7] & 0xff | (response[8] & 0xff) << 8));
                    }
                } else {
                    Log.d(LOG_TAG, "*****getOffTags fail ");
                    return ret;
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Not gated on tagReporting, so it can end a barcode upload; its reply with code 0x8726 is
     * RSP_BARCODE_UPLOAD_END, which clears the flag.
     */
    public boolean stopGetOffBarcodes() {
        boolean ret = false;
        int datalenth;

        if ((!btConnected) && (!usbConnected)) {
            return ret;
        }

        try {
            synchronized (lock) {
                byte[] cmd = new byte[7];
                byte[] response = new byte[EPC_BUF_SIZE];
                cmd[0] = (byte) 0x26;    //stop get offline barcodes
                cmd[1] = (byte) 0x87;
                cmd[2] = 0x00;
                cmd[3] = 0x00;
                cmd[4] = 0x00;
                cmd[5] = 0x00;
                cmd[6] = 0x00;
                sendPacket(cmd, cmd.length);

                lock.wait(CONNECT_TIMEOUT_MS);
                if (!responseReady) {
                    Log.d(LOG_TAG, "*****stopGetOffTags timeout ");
                    return ret;
                }
                responseReady = false;

                datalenth = (int) ((int) (respBuf[4] & 0xff)
                        | (int) (((respBuf[5] & 0xff) << 8))
                        | (int) (((respBuf[6] & 0xff) << 16))
                        | (int) ((respBuf[7] & 0xff) << 24));

                if (decodePacket(respBuf, (datalenth + 13), response, response.length)) {
                    if (response[0] == 0) {
                        Log.d(LOG_TAG, "*****stopGetOffTags success ");
                        ret = true;
                    } else {
                        Log.d(LOG_TAG, "*****flag(FF) = " + (int) (response[5] & 0xff | ((response[6] & 0xff) << 8)) + "," + (int) (response[7] & 0xff | (response[8] & 0xff) << 8));
                    }
                } else {
                    Log.d(LOG_TAG, "*****stopGetOffTags fail ");
                    return ret;
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Clears stored barcodes with code 0x8728; refused while tags are reported.
     */
    public boolean clearOffBarcodes() {
        boolean ret = false;
        int datalenth;

        if (((!btConnected) && (!usbConnected)) || (tagReporting)) {
            return ret;
        }

        try {
            synchronized (lock) {
                byte[] cmd = new byte[7];
                byte[] response = new byte[EPC_BUF_SIZE];
                cmd[0] = (byte) 0x28;    //clear
                cmd[1] = (byte) 0x87;
                cmd[2] = 0x00;
                cmd[3] = 0x00;
                cmd[4] = 0x00;
                cmd[5] = 0x00;
                cmd[6] = 0x00;
                sendPacket(cmd, cmd.length);

                lock.wait(CONNECT_TIMEOUT_MS);
                if (!responseReady) {
                    return ret;
                }
                responseReady = false;

                datalenth = (int) ((int) (respBuf[4] & 0xff)
                        | (int) (((respBuf[5] & 0xff) << 8))
                        | (int) (((respBuf[6] & 0xff) << 16))
                        | (int) ((respBuf[7] & 0xff) << 24));

                if (decodePacket(respBuf, (datalenth + 13), response, response.length)) {
                    if (response[0] == 0) {
                        ret = true;
                    } else {
                        Log.d(LOG_TAG, "*****flag(FF) = " + (int) (response[5] & 0xff | ((response[6] & 0xff) << 8)) + "," + (int) (response[7] & 0xff | (response[8] & 0xff) << 8));
                    }
                } else {
                    return ret;
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Reads one scanner setting by fetching its whole block with readScanData and picking bytes.
     * Keys 1 and 2 share a 256-byte block; other keys have the form 0xGNN, where G selects a
     * 32-byte block and NN a field in it. One-byte fields are unsigned and two-byte fields
     * little-endian: for 0x204, bytes 10 27 give 10000. -1 for unknown keys or a failed read.
     */
    public int getScanParam(int key) {
        int value = -1;

        if (((!btConnected) && (!usbConnected)) || (tagReporting)) {
            return value;
        }

        if ((key == 1) || (key == 2)) {
            // The buffers match the block sizes because readScanData copies the whole reply
            // payload into them.
            byte[] data = new byte[256];
            boolean ret = readScanData(key, data);
            if (ret == false) {
                return value;
            }
            switch (key) {
                case 0x1:
                    value = data[0] & 0xff;
                    break;
                case 0x2:
                    value = data[3] & 0xff | (data[4] & 0xff) << 8;
                    break;
            }
        } else {
            // Each group's fields sit at fixed offsets in its block, so the same offsets are
            // patched by setScanParam.
            byte[] data = new byte[32];
            boolean ret = readScanData(key, data);
            if (ret == false) {
                return value;
            }
            switch (key) {
                case 0x101:
                    value = data[0] & 0xff;
                    break;
                case 0x102:
                    value = data[1] & 0xff | (data[2] & 0xff) << 8;
                    break;
                case 0x103:
                    value = data[3] & 0xff | (data[4] & 0xff) << 8;
                    break;
                case 0x104:
                    value = data[7] & 0xff;
                    break;
                case 0x105:
                    value = data[8] & 0xff;
                    break;
                case 0x201:
                    value = data[0] & 0xff;
                    break;
                case 0x202:
                    value = data[1] & 0xff;
                    break;
                case 0x203:
                    value = data[2] & 0xff;
                    break;
                case 0x204:
                    value = data[3] & 0xff | (data[4] & 0xff) << 8;
                    break;
                case 0x205:
                    value = data[5] & 0xff | (data[6] & 0xff) << 8;
                    break;
                case 0x301:
                    value = data[0] & 0xff;
                    break;
                case 0x302:
                    value = data[1] & 0xff | (data[2] & 0xff) << 8;
                    break;
                case 0x303:
                    value = data[3] & 0xff | (data[4] & 0xff) << 8;
                    break;
                case 0x401:
                    value = data[0] & 0xff;
                    break;
                case 0x402:
                    value = data[1] & 0xff | (data[2] & 0xff) << 8;
                    break;
                case 0x403:
                    value = data[3] & 0xff | (data[4] & 0xff) << 8;
                    break;
                case 0x501:
                    value = data[0] & 0xff;
                    break;
                case 0x502:
                    value = data[1] & 0xff;
                    break;
                case 0x503:
                    value = data[2] & 0xff | (data[3] & 0xff) << 8;
                    break;
                case 0x504:
                    value = data[4] & 0xff | (data[5] & 0xff) << 8;
                    break;
                case 0x601:
                    value = data[0] & 0xff;
                    break;
                case 0x602:
                    value = data[1] & 0xff;
                    break;
                case 0x603:
                    value = data[2] & 0xff;
                    break;
                case 0x604:
                    value = data[3] & 0xff | (data[4] & 0xff) << 8;
                    break;
                case 0x605:
                    value = data[5] & 0xff | (data[6] & 0xff) << 8;
                    break;
                case 0x701:
                    value = data[0] & 0xff;
                    break;
                case 0x702:
                    value = data[5] & 0xff | (data[6] & 0xff) << 8;
                    break;
                case 0x703:
                    value = data[7] & 0xff | (data[8] & 0xff) << 8;
                    break;
                case 0x801:
                    value = data[0] & 0xff;
                    break;
                case 0x802:
                    value = data[1] & 0xff;
                    break;
                case 0x803:
                    value = data[2] & 0xff | (data[3] & 0xff) << 8;
                    break;
                case 0x804:
                    value = data[4] & 0xff | (data[5] & 0xff) << 8;
                    break;
                case 0x901:
                    value = data[0] & 0xff;
                    break;
                case 0x902:
                    value = data[1] & 0xff | (data[2] & 0xff) << 8;
                    break;
                case 0x903:
                    value = data[3] & 0xff | (data[4] & 0xff) << 8;
                    break;
                case 0xa01:
                    value = data[0] & 0xff;
                    break;
                case 0xa02:
                    value = data[1] & 0xff | (data[2] & 0xff) << 8;
                    break;
                case 0xa03:
                    value = data[3] & 0xff | (data[4] & 0xff) << 8;
                    break;
                case 0xb01:
                    value = data[0] & 0xff;
                    break;
                case 0xb02:
                    value = data[1] & 0xff | (data[2] & 0xff) << 8;
                    break;
                case 0xb03:
                    value = data[3] & 0xff | (data[4] & 0xff) << 8;
                    break;
                case 0xb04:
                    value = data[5] & 0xff;
                    break;
                case 0xc01:
                    value = data[0] & 0xff;
                    break;
                case 0xc02:
                    value = data[1] & 0xff | (data[2] & 0xff) << 8;
                    break;
                case 0xc03:
                    value = data[3] & 0xff | (data[4] & 0xff) << 8;
                    break;
                case 0xd01:
                    value = data[0] & 0xff;
                    break;
                case 0xd02:
                    value = data[1] & 0xff | (data[2] & 0xff) << 8;
                    break;
                case 0xd03:
                    value = data[3] & 0xff | (data[4] & 0xff) << 8;
                    break;
                case 0xe01:
                    value = data[0] & 0xff;
                    break;
                case 0xe02:
                    value = data[1] & 0xff | (data[2] & 0xff) << 8;
                    break;
                case 0xe03:
                    value = data[3] & 0xff | (data[4] & 0xff) << 8;
                    break;
                case 0xf01:
                    value = data[0] & 0xff;
                    break;
                case 0xf02:
                    value = data[1] & 0xff | (data[2] & 0xff) << 8;
                    break;
                case 0xf03:
                    value = data[3] & 0xff | (data[4] & 0xff) << 8;
                    break;
                default:
                    break;
            }

        }
        return value;
    }

    /**
     * Read-modify-write: reads the block holding the key, puts the low one or two bytes of value
     * into its field and writes the whole block back without waiting for a reply, returning true
     * once sent. Keys 1 and 2 need a value of 0..30 and go out as a 256-byte payload with code
     * 0x2602; other groups write 32 bytes with their read code plus one, e.g. read 0x1011 and
     * write 0x1012 for group 2.
     */
    public boolean setScanParam(int key, int value) {
        if (((!btConnected) && (!usbConnected)) || (tagReporting)) {
            return false;
        }

        if ((key == 1) || (key == 2)) {
            if ((value < 0) || (value > 30)) {
                return false;
            }
            byte[] data = new byte[256];
            // Reading first keeps the other fields of the block as the sled has them; only the
            // chosen field changes.
            boolean ret = readScanData(key, data);
            if (ret == false) {
                return false;
            }
            switch (key) {
                case 0x1:
                    data[0] = (byte) (value & 0xff);
                    break;
                case 0x2:
                    data[3] = (byte) (value & 0xff);
                    data[4] = (byte) ((value >> 8) & 0xff);
                    break;
            }
            // Length field 0x00000100 (cmd[3] = 0, cmd[4] = 1) is 256; with the 7-byte header the
            // command is 263 bytes and the frame 269, just inside sendPacket's 270-byte buffer.
            byte[] cmd = new byte[7 + 256];
            cmd[0] = (byte) 0x02;
            cmd[1] = (byte) 0x26;
            cmd[2] = 0x00;
            cmd[3] = 0x00;
            cmd[4] = 0x01;
            cmd[5] = 0x00;
            cmd[6] = 0x00;
            System.arraycopy(data, 0, cmd, 7, 256);
            Log.d(LOG_TAG, "*****setScanParams data: " + cmd[0] + "," + cmd[1] + "," + cmd[7] + "," + cmd[8] + "," + cmd[9] + "," + cmd[10] + "," + cmd[11]);
            sendPacket(cmd, cmd.length);
        } else {
            byte[] data = new byte[32];
            boolean ret = readScanData(key, data);
            if (ret == false) {
                return false;
            }
            switch (key) {
                case 0x101:
                    data[0] = (byte) (value & 0xff);
                    break;
                case 0x102:
                    data[1] = (byte) (value & 0xff);
                    data[2] = (byte) ((value >> 8) & 0xff);
                    break;
                case 0x103:
                    data[3] = (byte) (value & 0xff);
                    data[4] = (byte) ((value >> 8) & 0xff);
                    break;
                case 0x104:
                    data[7] = (byte) (value & 0xff);
                    break;
                case 0x105:
                    data[8] = (byte) (value & 0xff);
                    break;
                case 0x201:
                    data[0] = (byte) (value & 0xff);
                    break;
                case 0x202:
                    data[1] = (byte) (value & 0xff);
                    break;
                case 0x203:
                    data[2] = (byte) (value & 0xff);
                    break;
                case 0x204:
                    data[3] = (byte) (value & 0xff);
                    data[4] = (byte) ((value >> 8) & 0xff);
                    break;
                case 0x205:
                    data[5] = (byte) (value & 0xff);
                    data[6] = (byte) ((value >> 8) & 0xff);
                    break;
                case 0x301:
                    data[0] = (byte) (value & 0xff);
                    break;
                case 0x302:
                    data[1] = (byte) (value & 0xff);
                    data[2] = (byte) ((value >> 8) & 0xff);
                    break;
                case 0x303:
                    data[3] = (byte) (value & 0xff);
                    data[4] = (byte) ((value >> 8) & 0xff);
                    break;
                case 0x401:
                    data[0] = (byte) (value & 0xff);
                    break;
                case 0x402:
                    data[1] = (byte) (value & 0xff);
                    data[2] = (byte) ((value >> 8) & 0xff);
                    break;
                case 0x403:
                    data[3] = (byte) (value & 0xff);
                    data[4] = (byte) ((value >> 8) & 0xff);
                    break;
                case 0x501:
                    data[0] = (byte) (value & 0xff);
                    break;
                case 0x502:
                    data[1] = (byte) (value & 0xff);
                    break;
                case 0x503:
                    data[2] = (byte) (value & 0xff);
                    data[3] = (byte) ((value >> 8) & 0xff);
                    break;
                case 0x504:
                    data[4] = (byte) (value & 0xff);
                    data[5] = (byte) ((value >> 8) & 0xff);
                    break;
                case 0x601:
                    data[0] = (byte) (value & 0xff);
                    break;
                case 0x602:
                    data[1] = (byte) (value & 0xff);
                    break;
                case 0x603:
                    data[2] = (byte) (value & 0xff);
                    break;
                case 0x604:
                    data[3] = (byte) (value & 0xff);
                    data[4] = (byte) ((value >> 8) & 0xff);
                    break;
                case 0x605:
                    data[5] = (byte) (value & 0xff);
                    data[6] = (byte) ((value >> 8) & 0xff);
                    break;
                case 0x701:
                    data[0] = (byte) (value & 0xff);
                    break;
                case 0x702:
                    data[5] = (byte) (value & 0xff);
                    data[6] = (byte) ((value >> 8) & 0xff);
                    break;
                case 0x703:
                    data[7] = (byte) (value & 0xff);
                    data[8] = (byte) ((value >> 8) & 0xff);
                    break;
                case 0x801:
                    data[0] = (byte) (value & 0xff);
                    break;
                case 0x802:
                    data[1] = (byte) (value & 0xff);
                    break;
                case 0x803:
                    data[2] = (byte) (value & 0xff);
                    data[3] = (byte) ((value >> 8) & 0xff);
                    break;
                case 0x804:
                    data[4] = (byte) (value & 0xff);
                    data[5] = (byte) ((value >> 8) & 0xff);
                    break;
                case 0x901:
                    data[0] = (byte) (value & 0xff);
                    break;
                case 0x902:
                    data[1] = (byte) (value & 0xff);
                    data[2] = (byte) ((value >> 8) & 0xff);
                    break;
                case 0x903:
                    data[3] = (byte) (value & 0xff);
                    data[4] = (byte) ((value >> 8) & 0xff);
                    break;
                case 0xa01:
                    data[0] = (byte) (value & 0xff);
                    break;
                case 0xa02:
                    data[1] = (byte) (value & 0xff);
                    data[2] = (byte) ((value >> 8) & 0xff);
                    break;
                case 0xa03:
                    data[3] = (byte) (value & 0xff);
                    data[4] = (byte) ((value >> 8) & 0xff);
                    break;
                case 0xb01:
                    data[0] = (byte) (value & 0xff);
                    break;
                case 0xb02:
                    data[1] = (byte) (value & 0xff);
                    data[2] = (byte) ((value >> 8) & 0xff);
                    break;
                case 0xb03:
                    data[3] = (byte) (value & 0xff);
                    data[4] = (byte) ((value >> 8) & 0xff);
                    break;
                case 0xb04:
                    data[5] = (byte) (value & 0xff);
                    break;
                case 0xc01:
                    data[0] = (byte) (value & 0xff);
                    break;
                case 0xc02:
                    data[1] = (byte) (value & 0xff);
                    data[2] = (byte) ((value >> 8) & 0xff);
                    break;
                case 0xc03:
                    data[3] = (byte) (value & 0xff);
                    data[4] = (byte) ((value >> 8) & 0xff);
                    break;
                case 0xd01:
                    data[0] = (byte) (value & 0xff);
                    break;
                case 0xd02:
                    data[1] = (byte) (value & 0xff);
                    data[2] = (byte) ((value >> 8) & 0xff);
                    break;
                case 0xd03:
                    data[3] = (byte) (value & 0xff);
                    data[4] = (byte) ((value >> 8) & 0xff);
                    break;
                case 0xe01:
                    data[0] = (byte) (value & 0xff);
                    break;
                case 0xe02:
                    data[1] = (byte) (value & 0xff);
                    data[2] = (byte) ((value >> 8) & 0xff);
                    break;
                case 0xe03:
                    data[3] = (byte) (value & 0xff);
                    data[4] = (byte) ((value >> 8) & 0xff);
                    break;
                case 0xf01:
                    data[0] = (byte) (value & 0xff);
                    break;
                case 0xf02:
                    data[1] = (byte) (value & 0xff);
                    data[2] = (byte) ((value >> 8) & 0xff);
                    break;
                case 0xf03:
                    data[3] = (byte) (value & 0xff);
                    data[4] = (byte) ((value >> 8) & 0xff);
                    break;
                default:
                    break;
            }
            byte[] cmd = new byte[7 + 32];
            // Write code per group: the read code's low byte plus one, with 0x10 as the high byte.
            switch (key) {
                case 0x101:
                case 0x102:
                case 0x103:
                case 0x104:
                case 0x105:
                    cmd[0] = (byte) 0x02;
                    cmd[1] = (byte) 0x10;
                    break;
                case 0x201:
                case 0x202:
                case 0x203:
                case 0x204:
                case 0x205:
                    cmd[0] = (byte) 0x12;
                    cmd[1] = (byte) 0x10;
                    break;
                case 0x301:
                case 0x302:
                case 0x303:
                    cmd[0] = (byte) 0x22;
                    cmd[1] = (byte) 0x10;
                    break;
                case 0x401:
                case 0x402:
                case 0x403:
                    cmd[0] = (byte) 0x32;
                    cmd[1] = (byte) 0x10;
                    break;
                case 0x501:
                case 0x502:
                case 0x503:
                case 0x504:
                    cmd[0] = (byte) 0x42;
                    cmd[1] = (byte) 0x10;
                    break;
                case 0x601:
                case 0x602:
                case 0x603:
                case 0x604:
                case 0x605:
                    cmd[0] = (byte) 0x52;
                    cmd[1] = (byte) 0x10;
                    break;
                case 0x701:
                case 0x702:
                case 0x703:
                    cmd[0] = (byte) 0x62;
                    cmd[1] = (byte) 0x10;
                    break;
                case 0x801:
                case 0x802:
                case 0x803:
                case 0x804:
                    cmd[0] = (byte) 0x72;
                    cmd[1] = (byte) 0x10;
                    break;
                case 0x901:
                case 0x902:
                case 0x903:
                    cmd[0] = (byte) 0x82;
                    cmd[1] = (byte) 0x10;
                    break;
                case 0xa01:
                case 0xa02:
                case 0xa03:
                    cmd[0] = (byte) 0x92;
                    cmd[1] = (byte) 0x10;
                    break;
                case 0xb01:
                case 0xb02:
                case 0xb03:
                case 0xb04:
                    cmd[0] = (byte) 0xA2;
                    cmd[1] = (byte) 0x10;
                    break;
                case 0xc01:
                case 0xc02:
                case 0xc03:
                    cmd[0] = (byte) 0xb2;
                    cmd[1] = (byte) 0x10;
                    break;
                case 0xd01:
                case 0xd02:
                case 0xd03:
                    cmd[0] = (byte) 0xc2;
                    cmd[1] = (byte) 0x10;
                    break;
                case 0xe01:
                case 0xe02:
                case 0xe03:
                    cmd[0] = (byte) 0xd2;
                    cmd[1] = (byte) 0x10;
                    break;
                case 0xf01:
                case 0xf02:
                case 0xf03:
                    cmd[0] = (byte) 0xe2;
                    cmd[1] = (byte) 0x10;
                    break;
                default:
                    return false;
            }
            cmd[2] = 0x00;
            // 32-byte payload, so the frame is 7 + 32 + 6 = 45 bytes.
            cmd[3] = 32;
            cmd[4] = 0x00;
            cmd[5] = 0x00;
            cmd[6] = 0x00;
            System.arraycopy(data, 0, cmd, 7, 32);
            sendPacket(cmd, cmd.length);
        }
        return true;
    }

    /**
     * Sends the block-read command for key's group and copies the whole reply payload into data,
     * so data must hold at least the payload length: 256 bytes for keys 1 and 2, 32 for the
     * others. False for an unknown key, a timeout or a bad frame.
     */
    private boolean readScanData(int key, byte[] data) {
        int datalenth;

        try {
            synchronized (lock) {
                byte[] cmd = new byte[7];
                byte[] response = new byte[EPC_BUF_SIZE];
                // The read code's low byte steps by 0x10 per group: groups 1, 2 and 3 use 0x01,
                // 0x11 and 0x21, all with 0x10 as the high byte.
                switch (key) {
                    case 0x1:
                    case 0x2:
                        cmd[0] = (byte) 0x01;
                        cmd[1] = (byte) 0x26;
                        break;
                    case 0x101:
                    case 0x102:
                    case 0x103:
                    case 0x104:
                    case 0x105:
                        cmd[0] = (byte) 0x01;
                        cmd[1] = (byte) 0x10;
                        break;
                    case 0x201:
                    case 0x202:
                    case 0x203:
                    case 0x204:
                    case 0x205:
                        cmd[0] = (byte) 0x11;
                        cmd[1] = (byte) 0x10;
                        break;
                    case 0x301:
                    case 0x302:
                    case 0x303:
                        cmd[0] = (byte) 0x21;
                        cmd[1] = (byte) 0x10;
                        break;
                    case 0x401:
                    case 0x402:
                    case 0x403:
                        cmd[0] = (byte) 0x31;
                        cmd[1] = (byte) 0x10;
                        break;
                    case 0x501:
                    case 0x502:
                    case 0x503:
                    case 0x504:
                        cmd[0] = (byte) 0x41;
                        cmd[1] = (byte) 0x10;
                        break;
                    case 0x601:
                    case 0x602:
                    case 0x603:
                    case 0x604:
                    case 0x605:
                        cmd[0] = (byte) 0x51;
                        cmd[1] = (byte) 0x10;
                        break;
                    case 0x701:
                    case 0x702:
                    case 0x703:
                        cmd[0] = (byte) 0x61;
                        cmd[1] = (byte) 0x10;
                        break;
                    case 0x801:
                    case 0x802:
                    case 0x803:
                    case 0x804:
                        cmd[0] = (byte) 0x71;
                        cmd[1] = (byte) 0x10;
                        break;
                    case 0x901:
                    case 0x902:
                    case 0x903:
                        cmd[0] = (byte) 0x81;
                        cmd[1] = (byte) 0x10;
                        break;
                    case 0xa01:
                    case 0xa02:
                    case 0xa03:
                        cmd[0] = (byte) 0x91;
                        cmd[1] = (byte) 0x10;
                        break;
                    case 0xb01:
                    case 0xb02:
                    case 0xb03:
                    case 0xb04:
                        cmd[0] = (byte) 0xA1;
                        cmd[1] = (byte) 0x10;
                        break;
                    case 0xc01:
                    case 0xc02:
                    case 0xc03:
                        cmd[0] = (byte) 0xb1;
                        cmd[1] = (byte) 0x10;
                        break;
                    case 0xd01:
                    case 0xd02:
                    case 0xd03:
                        cmd[0] = (byte) 0xc1;
                        cmd[1] = (byte) 0x10;
                        break;
                    case 0xe01:
                    case 0xe02:
                    case 0xe03:
                        cmd[0] = (byte) 0xd1;
                        cmd[1] = (byte) 0x10;
                        break;
                    case 0xf01:
                    case 0xf02:
                    case 0xf03:
                        cmd[0] = (byte) 0xe1;
                        cmd[1] = (byte) 0x10;
                        break;
                    default:
                        return false;
                }
                sendPacket(cmd, cmd.length);

                lock.wait(CONNECT_TIMEOUT_MS);
                if (!responseReady) {
                    return false;
                }
                responseReady = false;

                datalenth = (int) ((int) (respBuf[4] & 0xff)
                        | (int) (((respBuf[5] & 0xff) << 8))
                        | (int) (((respBuf[6] & 0xff) << 16))
                        | (int) ((respBuf[7] & 0xff) << 24));

                if (decodePacket(respBuf, (datalenth + 13), response, response.length)) {
                    // The frame's payload length is used as the copy size, so the whole block
                    // lands in data starting at index 0.
                    System.arraycopy(response, 5, data, 0, datalenth);
                    Log.d(LOG_TAG, "*****getScanAll data: " + data[0] + "," + data[1] + "," + data[2] + "," + data[3] + "," + data[4] + "," + data[5] + "," + data[6] + "," + data[7]);
                } else {
                    return false;
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Sleeps ms and only prints an interruption, so the pause may end early without telling the
     * caller.
     */
    private void sleepMs(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs one diagnostic code; only PARAMETER_TAG_FRELOSSLIST, command 0x8187, is handled and
     * others return -1. Its reply is the RSP_IO_CONTROL frame stored in ioRespBuf with up to 1800
     * payload bytes, waited for up to 3000 ms. The payload's 36-byte records become text in
     * BufOut, and the return value is the payload length in bytes, or -1 on failure or an empty
     * payload.
     */
    public int ioControl(int code, byte[] BufIn, int LenIn, byte[] BufOut, int LenOut) {
        if ((!btConnected) && (!usbConnected)) {
            return -1;
        }
        int datalenth;

        try {
            synchronized (lock) {
                byte[] cmd = new byte[7];
                // Sized BUF_SIZE because decodePacket copies the status, length and payload, up to
                // 5 + 1800 = 1805 bytes.
                byte[] response = new byte[BUF_SIZE];
                switch (code) {
                    case UhfDevice.PARAMETER_TAG_FRELOSSLIST:
                        cmd[0] = (byte) 0x87;  // frequency / return loss scan
                        cmd[1] = (byte) 0x81;
                        break;
                    default:
                        return -1;
                }
                cmd[2] = 0x00;
                cmd[3] = 0x00;
                cmd[4] = 0x00;
                cmd[5] = 0x00;
                cmd[6] = 0x00;
                sendPacket(cmd, cmd.length);

                lock.wait(3000);
                if (!responseReady) {
                    Log.d(LOG_TAG, "*****IOControl timeout");
                    return -1;
                }
                responseReady = false;

                // Read from ioRespBuf, not respBuf, because parseResponses stores this code's
                // reply there.
                datalenth = (int) ((int) (ioRespBuf[4] & 0xff)
                        | (int) (((ioRespBuf[5] & 0xff) << 8))
                        | (int) (((ioRespBuf[6] & 0xff) << 16))
                        | (int) ((ioRespBuf[7] & 0xff) << 24));

                if (decodePacket(ioRespBuf, (datalenth + 13), response, response.length)) {
                    if (response[0] == 0) {
                        Log.d(LOG_TAG, "*****IOControl success");
                        datalenth = (int) ((int) (response[1] & 0xff)
                                | (int) (((response[2] & 0xff) << 8))
                                | (int) (((response[3] & 0xff) << 16))
                                | (int) ((response[4] & 0xff) << 24));
                        Log.d(LOG_TAG, "*****IOControl success datalenth = " + datalenth);
                        if (datalenth > 0) {
                            String msg = "";
                            String msgend = "1";
                            int index;
                            int t1;
                            int t2;
                            float RL = 0.0f;
                            float VSWR = 0.0f;
                            int fre = 0;
                            int ant = 1;
                            byte[] info = new byte[BUF_SIZE];
                            // info is 2048 bytes and the payload at most 1800, so the copy fits.
                            System.arraycopy(response, 5, info, 0, datalenth);
                            DecimalFormat decimalFormat1 = new DecimalFormat(".0");
                            DecimalFormat decimalFormat2 = new DecimalFormat(".00");
                            // each 36-byte record: frequency index and two readings that give the return loss
                            for (int i = 0; i < datalenth; i += 36) {
                                // Each record holds three little-endian 32-bit integers at offsets
                                // 8, 12 and 16; bytes 0..7 and 20..35 are skipped.
                                index = (int) (((info[i + 8] & 0xff) | ((info[i + 9] & 0xff) << 8) | ((info[i + 10] & 0xff) << 16) | ((info[i + 11] & 0xff) << 24)));
                                t1 = (int) (((info[i + 12] & 0xff) | ((info[i + 13] & 0xff) << 8) | ((info[i + 14] & 0xff) << 16) | ((info[i + 15] & 0xff) << 24)));
                                t2 = (int) (((info[i + 16] & 0xff) | ((info[i + 17] & 0xff) << 8) | ((info[i + 18] & 0xff) << 16) | ((info[i + 19] & 0xff) << 24)));
                                Log.d(LOG_TAG, "frequency_Returnloss2 index = " + index);
                                Log.d(LOG_TAG, "frequency_Returnloss2 t1 = " + t1);
                                Log.d(LOG_TAG, "frequency_Returnloss2 t2 = " + t2);
                                // Worked record: index 2, t1 300 and t2 160 give fre 903750, RL
                                // (300 - 160) * 0.1 = 14.0 and VSWR (10^0.7 + 1) / (10^0.7 - 1) =
                                // 6.01 / 4.01, about 1.50, written as "903750,-14.0,1.50,1#".
                                fre = (902750 + 500 * index);
                                RL = (float) (t1 - t2) * 0.1f;
                                VSWR = ((float) Math.pow(10.0, RL / 20.0f) + 1.0f) / ((float) Math.pow(10.0, RL / 20.0f) - 1.0f);
                                // One record above 1.5 turns the final flag from "1" to "0";
                                // 1.4985 in the example stays below, so the flag stays "1".
                                if (VSWR > 1.5) {
                                    msgend = "0";
                                }
                                // The minus sign is literal text, so RL is printed negated; ant is
                                // always 1 in this loop.
                                msg += String.valueOf(fre) + ",-" + decimalFormat1.format(RL) + "," + decimalFormat2.format(VSWR) + "," + String.valueOf(ant) + "#";
                            }

                            // The flag closes the text after the last '#', e.g.
                            // "903750,-14.0,1.50,1#1".
                            msg += msgend;

                            Log.d(LOG_TAG, "msg len= " + msg.length());

                            Log.d(LOG_TAG, "msg = " + msg);
                            byte[] tempData = msg.getBytes();
                            // The text is cut to BufOut's length; shorter text leaves the rest of
                            // BufOut untouched.
                            System.arraycopy(tempData, 0, BufOut, 0, BufOut.length > tempData.length ? tempData.length : BufOut.length);
                            // Returns the payload byte count, e.g. 72 for two records, not the
                            // text length.
                            return datalenth;
                        }
                    } else {
                        Log.d(LOG_TAG, "**IOControl***flag(FF) = " + (int) (response[5] & 0xff | ((response[6] & 0xff) << 8)) + "," + (int) (response[7] & 0xff | (response[8] & 0xff) << 8));
                    }
                } else {
                    Log.d(LOG_TAG, "*****IOControl DecodePacket fail");
                    return -1;
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return -1;
    }
}
