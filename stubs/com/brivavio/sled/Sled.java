package com.brivavio.sled;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Stand-in for the Brivavio UHF sled (a device, not rebuilt), for runs on Robolectric.
 * It sits at the far end of the Bluetooth link that UhfReader opens (or of the USB wire, through
 * ShadowSledUsbConnection) and answers the reader's packets (55 | code | status | len | data | sum | AA)
 * from its own state: a register for each get/set pair, seeded with its factory values, the tags and the
 * barcode in front of it, what it stored offline, and its antenna's return loss.
 */
public class Sled {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final int MAX_POWER = 300;

    private final Context context;
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private UsbDevice usb;
    private final Map<Integer, byte[]> reg = new HashMap<>();
    private final byte[][] templates = new byte[10][];
    private final List<Tag> field = new ArrayList<>();
    private final List<byte[]> offlineTags = new ArrayList<>();
    private final List<byte[]> offlineBarcodes = new ArrayList<>();
    private Iterator<byte[]> upload;
    private int uploadItem;
    private int uploadEnd;
    private String barcode;
    private final int[] returnLoss = new int[50];
    private boolean reporting;
    private byte[] select;
    private int next;
    private Thread session;

    /** A tag in front of the sled: its banks (reserved: kill and access password; EPC: CRC, PC, EPC; TID; user). */
    private static class Tag {
        final byte[][] bank = new byte[4][];
        int rssi;
        int count;
        int locked;

        int accessPassword() {
            return ByteBuffer.wrap(bank[0]).getInt(4);
        }

        byte[] epc() {
            return Arrays.copyOfRange(bank[1], 4, bank[1].length);
        }
    }

    /** A sled in range with the given Bluetooth address; it serves no link until on(). */
    public Sled(Context context, String address) {
        this.context = context;
        adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        device = adapter.getRemoteDevice(address);
        reg.put(0x8093, text("Brivavio Sled"));
        reg.put(0x8041, text("BV24A0001"));
        reg.put(0x8001, "V2.1.0".getBytes());
        reg.put(0x8141, new byte[]{4, 3, 2, 1});
        reg.put(0x80D3, address.replace(":", "").getBytes());
        battery(85, 120, 3950, 265);
        temperature(38);
        Arrays.fill(returnLoss, 200);
        defaults();
    }

    /** The factory settings, also restored by PARAM_SLED_DEF_SETTINGS (0x804E). */
    private synchronized void defaults() {
        reg.put(0x8043, ints(300));
        reg.put(0x8045, ints(1800));
        reg.put(0x8047, ints(600));
        int[] oneByte = {0x8091, 0x81A3, 0x81A5, 0x81A7, 0x81A9, 0x8125, 0x8049, 0x81B1, 0x81AD, 0x8731, 0x8051, 0x8733, 0x804B};
        byte[] values = {1, 1, 0, 1, 0, 0, 5, 1, 0, 1, 0, 0, 0};
        for (int i = 0; i < oneByte.length; i++) {
            reg.put(oneByte[i], new byte[]{values[i]});
        }
        reg.put(0x81A2, new byte[1]);
        reg.put(0x8184, ints(915250));
        reg.put(0x8186, new byte[1]);
        reg.put(0x8123, Arrays.copyOf(ints(270), 2));
        reg.put(0x8121, new byte[]{1});
        reg.put(0x8103, new byte[]{1, 1, 0, 4, 0, 15, 3, 0});
        reg.put(0x81AB, new byte[3]);
        byte[] scanner = new byte[256];
        scanner[0] = 10;
        scanner[3] = 20;
        reg.put(0x2601, scanner);
        for (int block = 0x1001; block <= 0x10E1; block += 0x10) {
            byte[] symbology = new byte[32];
            symbology[0] = 1;
            reg.put(block, symbology);
        }
        for (int num = 0; num < templates.length; num++) {
            templates[num] = ByteBuffer.allocate(29).put((byte) num).put(text(num == 0 ? "Default" : num == 1 ? "Fast" : "Template " + num))
                    .put(reg.get(0x8103)).array();
        }
    }

    /** Its battery: level, current, voltage and temperature in 0.1 degrees. */
    public synchronized void battery(int level, int current, int voltage, int tenthsOfDegree) {
        reg.put(0x8081, ints(level, current, voltage, tenthsOfDegree));
    }

    /** The UHF module's temperature. */
    public synchronized void temperature(int degrees) {
        reg.put(0x8181, new byte[]{(byte) degrees});
    }

    /** Places a tag in the sled's field, with 32 bytes of user memory. */
    public synchronized void place(byte[] epc, byte[] tid, int accessPassword, int killPassword, int rssi) {
        Tag tag = new Tag();
        tag.bank[0] = ByteBuffer.allocate(8).putInt(killPassword).putInt(accessPassword).array();
        tag.bank[1] = ByteBuffer.allocate(4 + epc.length).putShort((short) 0).putShort((short) (epc.length / 2 << 11)).put(epc).array();
        tag.bank[2] = tid.clone();
        tag.bank[3] = new byte[32];
        tag.rssi = rssi;
        field.add(tag);
    }

    /** Places a barcode in front of the scanner (null: none). */
    public synchronized void barcode(String text) {
        barcode = text;
    }

    /** The antenna's return loss on one channel (902.75 MHz + 0.5 MHz * channel), in 0.1 dB; 20 dB on each from the factory. */
    public synchronized void returnLoss(int channel, int tenthsOfDb) {
        returnLoss[channel] = tenthsOfDb;
    }

    /** The trigger pressed while no app is connected: the sled stores each tag of its field and the barcode in front of it. */
    public synchronized void scanOffline() {
        for (Tag tag : field) {
            offlineTags.add(report(tag));
        }
        if (barcode != null) {
            offlineBarcodes.add(barcode.getBytes());
        }
    }

    /** Switched on: it takes the far end of the socket that the reader connects with next. */
    public void on() throws IOException {
        serve(fresh());
    }

    /** Switched off: the reader's connect fails and any session ends. */
    public void off() throws IOException {
        loseLink();
        BluetoothSocket socket = fresh();
        shadowOf(socket).setConnectException(new IOException("sled is off"));
        socket.close();
    }

    /** The link drops: the session ends without a word. */
    public void loseLink() {
        if (session != null) {
            session.interrupt();
            try {
                session.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The sled connects back to the reader's listening socket. */
    public void connectBack(BluetoothServerSocket server) {
        serve(shadowOf(server).deviceConnected(device));
    }

    /** A new socket for the reader's next connect: Robolectric hands each connect one socket, which stays closed once closed. */
    private BluetoothSocket fresh() throws IOException {
        ShadowBluetoothDevice.reset();
        return device.createRfcommSocketToServiceRecord(SPP_UUID);
    }

    /** Plugged in by USB (vendor 6353, product 53250; interface 1 holds its bulk endpoints), with or without the app's permission. */
    public void attachUsb(boolean permitted) {
        UsbInterface data = new UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "sled", 0x80, 250);
        configuration.setInterfaces(new UsbInterface[]{new UsbInterface(0, 0, "control", UsbConstants.USB_CLASS_COMM, 2, 1), data});
        String serial = new String(reg.get(0x8041)).trim();
        usb = new UsbDevice.Builder("/dev/bus/usb/001/002", 6353, 53250, 0, 0, 0, "Brivavio", "UHF sled", "1.0",
                new UsbConfiguration[]{configuration}, serial, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
        shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(usb, permitted);
        ShadowSledUsbConnection.attached = this;
    }

    /** Unplugged: gone from the UsbManager, with ACTION_USB_DEVICE_DETACHED. */
    public void detachUsb() {
        shadowOf(context.getSystemService(UsbManager.class)).removeUsbDevice(usb);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, usb));
    }

    /** Announces itself with ACTION_FOUND once the adapter discovers (waits up to 5 s for that). */
    public void announce() {
        long end = System.currentTimeMillis() + 5000;
        while (!adapter.isDiscovering() && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        if (adapter.isDiscovering()) {
            context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
    }

    /** Bonds with the phone, or drops the bond, and says so with ACTION_BOND_STATE_CHANGED. */
    public void bond(boolean bonded) {
        shadowOf(device).setBondState(bonded ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    /** Serves a Bluetooth link; once the reader disconnects (0x8098), it waits for the reader's next connect. */
    private void serve(BluetoothSocket socket) {
        serve(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder(), true);
    }

    void serve(InputStream in, OutputStream out, boolean bluetooth) {
        session = new Thread(() -> {
            OutputStream toReader = out;
            try {
                exchange(in, out);
                while (bluetooth) {
                    BluetoothSocket socket = fresh();
                    toReader = shadowOf(socket).getInputStreamFeeder();
                    exchange(shadowOf(socket).getOutputStreamSink(), toReader);
                }
            } catch (IOException | InterruptedException e) {
                // the link is gone, and with it the stream that the reader reads
                try {
                    toReader.close();
                } catch (IOException closed) {
                    // already ended
                }
            }
        }, "sled");
        session.start();
    }

    /** Answers the reader's packets until it ends the session. */
    private void exchange(InputStream in, OutputStream out) throws IOException, InterruptedException {
        DataInputStream packets = new DataInputStream(in);
        while (true) {
            while (in.available() == 0) {
                // the reader's writes don't flush the pipe: poll rather than wait for its 1 s poll
                Thread.sleep(reportNext(out) ? 40 : 2);
            }
            byte[] head = new byte[8];
            packets.readFully(head);
            ByteBuffer h = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
            int code = h.getShort(1) & 0xffff;
            byte[] data = new byte[code == 0x7000 ? 0 : h.getInt(4)];
            packets.readFully(data);
            packets.readFully(new byte[5]);
            if (!handle(code, data, out)) {
                return;
            }
        }
    }

    /** Answers one packet; false ends the session. */
    private synchronized boolean handle(int code, byte[] data, OutputStream out) throws IOException {
        switch (code) {
            case 0x8098:
            case 0x80D2:
                return false;
            case 0x80D0:
                answer(out, code, new byte[0]);
                return true;
            case 0x8204:
                if (field.isEmpty()) {
                    refuse(out, code);
                } else {
                    answer(out, code, report(field.get(0)));
                }
                return true;
            case 0x8206:
            case 0x820A:
                reporting = true;
                select = code == 0x820A ? data : null;
                answer(out, code, new byte[0]);
                return true;
            case 0x8208:
                reporting = false;
                answer(out, code, new byte[0]);
                return true;
            case 0x8281:
            case 0x8282:
            case 0x8284:
            case 0x8286:
                access(code, data, out);
                return true;
            case 0x8288:
            case 0x828A:
                Tag tag = addressed(data);
                int password = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getInt(1 + data[0]);
                int kill = tag == null ? 0 : ByteBuffer.wrap(tag.bank[0]).getInt(0);
                if (tag != null && code == 0x8288 && password == tag.accessPassword()) {
                    tag.locked |= data[5 + data[0]];
                } else if (tag != null && code == 0x828A && kill != 0 && password == kill) {
                    field.remove(tag);
                } else {
                    refuse(out, code);
                    return true;
                }
                answer(out, code, new byte[0]);
                return true;
            case 0x8261:
            case 0x8721:
                answer(out, code, ints(stored(code).size()));
                return true;
            case 0x8262:
            case 0x8724:
                upload = new ArrayList<>(stored(code)).iterator();
                uploadItem = code == 0x8262 ? 0x8241 : 0x2603;
                uploadEnd = code + 2;
                answer(out, code, new byte[0]);
                return true;
            case 0x8264:
            case 0x8726:
                upload = null;
                answer(out, code, new byte[0]);
                return true;
            case 0x8266:
            case 0x8728:
                stored(code).clear();
                answer(out, code, new byte[0]);
                return true;
            case 0x7000:
                if (barcode != null) {
                    answer(out, 0x2603, barcode.getBytes());
                    answer(out, 0x2604, new byte[0]);
                }
                return true;
            case 0x7001:
                return true;
            case 0x8187:
                ByteBuffer records = ByteBuffer.allocate(36 * returnLoss.length).order(ByteOrder.LITTLE_ENDIAN);
                int forward = le16(reg.get(0x8123), 0);
                for (int i = 0; i < returnLoss.length; i++) {
                    records.putInt(36 * i + 8, i).putInt(36 * i + 12, forward).putInt(36 * i + 16, forward - returnLoss[i]);
                }
                answer(out, code, records.array());
                return true;
            case 0x804E:
                defaults();
                answer(out, code, new byte[0]);
                return true;
            case 0x8101:
                if (data[0] >= 0 && data[0] < templates.length) {
                    answer(out, code, templates[data[0]]);
                } else {
                    refuse(out, code);
                }
                return true;
            case 0x8102:
                if (data.length == 29 && data[0] >= 2 && data[0] < templates.length) {
                    templates[data[0]] = data;
                    answer(out, code, new byte[0]);
                } else {
                    refuse(out, code);
                }
                return true;
            default:
                break;
        }
        byte[] value = reg.get(code);
        if (code % 2 == 1 && value != null) {
            answer(out, code, value);
            return true;
        }
        int key = reg.containsKey(code - 1) ? code - 1 : code;
        byte[] old = reg.get(key);
        boolean fits = old != null && (data.length == old.length || code == 0x81AC && data.length == 3 + data[0]);
        boolean quiet = code == 0x2602 || (code & 0xff0f) == 0x1002;
        if (code % 2 == 0 && fits && (code != 0x8124 || le16(data, 0) <= MAX_POWER)) {
            reg.put(key, data);
            if (!quiet) {
                answer(out, code, new byte[0]);
            }
        } else if (!quiet) {
            refuse(out, code);
        }
        return true;
    }

    /** Read, write, block write or erase of a tag's bank: epclen, epc, bank, start (2), len (2), password (4), bytes. */
    private void access(int code, byte[] data, OutputStream out) throws IOException {
        Tag tag = addressed(data);
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        int at = 1 + data[0];
        int bank = data[at];
        int start = le16(data, at + 1);
        int len = le16(data, at + 3);
        int password = b.getInt(at + 5);
        if (tag == null || bank < 0 || bank > 3 || start + len > tag.bank[bank].length
                || password != tag.accessPassword() && (tag.accessPassword() != 0 || (tag.locked & 1 << bank) != 0)) {
            refuse(out, code);
        } else if (code == 0x8281) {
            answer(out, code, ByteBuffer.allocate(2 + len).order(ByteOrder.LITTLE_ENDIAN).putShort((short) len).put(tag.bank[bank], start, len).array());
        } else {
            System.arraycopy(code == 0x8286 ? new byte[len] : data, code == 0x8286 ? 0 : at + 9, tag.bank[bank], start, len);
            answer(out, code, new byte[0]);
        }
    }

    /** The tag of the field whose EPC the command names (epclen, epc), or null. */
    private Tag addressed(byte[] data) {
        byte[] epc = Arrays.copyOfRange(data, 1, 1 + data[0]);
        for (Tag tag : field) {
            if (Arrays.equals(tag.epc(), epc)) {
                return tag;
            }
        }
        return null;
    }

    /** A tag as the sled reports it: len, rssi, count (2), isPC, then the EPC, led by its PC where PARAM_DISPLAY_PC is on. */
    private byte[] report(Tag tag) {
        tag.count++;
        boolean pc = reg.get(0x81A9)[0] != 0;
        byte[] id = pc ? Arrays.copyOfRange(tag.bank[1], 2, tag.bank[1].length) : tag.epc();
        return ByteBuffer.allocate(5 + id.length).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) id.length).put((byte) tag.rssi).putShort((short) tag.count).put((byte) (pc ? 1 : 0)).put(id).array();
    }

    /** The offline store that a command's code names: tags (0x826x) or barcodes (0x872x). */
    private List<byte[]> stored(int code) {
        return code < 0x8700 ? offlineTags : offlineBarcodes;
    }

    /** While tags report or an upload runs, sends the next tag or barcode, and the upload's end; false if nothing is due. */
    private synchronized boolean reportNext(OutputStream out) throws IOException {
        if (upload != null) {
            if (upload.hasNext()) {
                answer(out, uploadItem, upload.next());
            } else {
                upload = null;
                answer(out, uploadEnd, new byte[0]);
            }
            return true;
        }
        for (int i = 0; reporting && i < field.size(); i++) {
            Tag tag = field.get(next++ % field.size());
            byte[] epc = tag.epc();
            int len = select == null ? 0 : select[select[0] + 2];
            int offset = select == null ? 0 : select[select[0] + 1];
            if (select == null || len <= select[0] && offset + len <= epc.length
                    && Arrays.equals(epc, offset, offset + len, select, 1, 1 + len)) {
                answer(out, 0x8241, report(tag));
                return true;
            }
        }
        return false;
    }

    private static void answer(OutputStream out, int code, int status, byte[] data) throws IOException {
        int sum = 0;
        for (byte b : data) {
            sum += b & 0xff;
        }
        ByteBuffer packet = ByteBuffer.allocate(13 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        packet.put((byte) 0x55).putShort((short) code).put((byte) status).putInt(data.length).put(data).putInt(sum).put((byte) 0xAA);
        out.write(packet.array());
        out.flush();
    }

    private static void answer(OutputStream out, int code, byte[] data) throws IOException {
        answer(out, code, 0, data);
    }

    /** An error status; the data holds two 16-bit error words. */
    private static void refuse(OutputStream out, int code) throws IOException {
        answer(out, code, 1, new byte[]{1, 0, 0, 0});
    }

    private static int le16(byte[] b, int at) {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8;
    }

    private static byte[] ints(int... values) {
        ByteBuffer b = ByteBuffer.allocate(4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
        for (int v : values) {
            b.putInt(v);
        }
        return b.array();
    }

    private static byte[] text(String s) {
        return Arrays.copyOf(s.getBytes(), 20);
    }
}
