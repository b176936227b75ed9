/*
 * Exercises tag work against tags placed on the Sled: single and continuous inventory, select,
 * reading, writing and erasing memory, lock and kill with each tag's passwords, offline tag
 * upload, and calls refused for bad alignment, wrong passwords or a running inventory. ACCESS and
 * KILL are the passwords given to place as ints, and WRONG differs from ACCESS only in its last
 * byte. Results come back either in the EPC out-parameter or through events.tags, which reported
 * searches.
 */
package com.brivavio.uhf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class TagsTest extends SledTestBase {
    static final byte[] EPC_A = {0x30, 0x08, 0x33, (byte) 0xB2, 0x00, 0x00, 0x00, 0x01};
    static final byte[] EPC_B = {0x30, 0x08, 0x33, (byte) 0xB2, 0x00, 0x00, 0x00, 0x02};
    static final byte[] EPC_C = {(byte) 0xE2, 0x00, 0x12, 0x34};
    static final byte[] TID = {(byte) 0xE2, (byte) 0x80, 0x11, 0x05, 0x20, 0x00, 0x5A, 0x11};
    static final byte[] ACCESS = {0x11, 0x22, 0x33, 0x44};
    static final byte[] KILL = {0x0A, 0x0B, 0x0C, 0x0D};
    static final byte[] WRONG = {0x11, 0x22, 0x33, 0x45};

    @Test
    public void inventoryOnceReportsATagOfTheField() throws Exception {
        sled.place(EPC_A, TID, 0, 0, -52);
        connect();
        EPC epc = new EPC();
        assertTrue(uhf.inventoryOnce(epc, 1000));
        // The first len bytes of id hold the EPC, and rssi is the value given to place.
        assertArrayEquals(EPC_A, Arrays.copyOf(epc.id, epc.len));
        assertEquals(-52, epc.rssi);
        assertEquals(1, epc.count);
        assertEquals(0, epc.isPC);
        assertTrue(uhf.setSledParam(UhfDevice.PARAM_DISPLAY_PC, 1));
        assertTrue(uhf.inventoryOnce(epc, 1000));
        assertEquals(1, epc.isPC);
        // The count rises to 2 on the second read of the same tag.
        assertEquals(2, epc.count);
        // With PARAM_DISPLAY_PC at 1, two extra bytes come before the EPC, so the first four bytes
        // are those two followed by the first two bytes of EPC_A.
        assertArrayEquals(new byte[]{0x20, 0x00, 0x30, 0x08}, Arrays.copyOf(epc.id, 4));
    }

    @Test
    public void continuousInventoryReportsTheFieldUntilStopped() throws Exception {
        sled.place(EPC_A, TID, 0, 0, -40);
        sled.place(EPC_C, TID, 0, 0, -61);
        connect();
        assertTrue(uhf.inventoryStart());
        assertTrue(events.await(() -> reported(EPC_A) && reported(EPC_C)));
        assertTrue(uhf.inventoryStop());
        // Mode 1 is reported first after start, and mode 0 last after stop.
        assertEquals(1, (int) events.modes.get(0));
        assertEquals(0, events.modes.get(events.modes.size() - 1).intValue());
    }

    @Test
    public void selectReportsOnlyMatchingTags() throws Exception {
        sled.place(EPC_A, TID, 0, 0, -40);
        sled.place(EPC_B, TID, 0, 0, -45);
        sled.place(EPC_C, TID, 0, 0, -50);
        connect();
        // Matches two bytes at offset 2. EPC_A and EPC_B have 0x33, 0xB2 there, while EPC_C has
        // 0x12, 0x34.
        assertTrue(uhf.inventorySelectStart(new byte[]{0x33, (byte) 0xB2}, 2, 2));
        assertTrue(events.await(() -> reported(EPC_A) && reported(EPC_B)));
        assertTrue(uhf.inventoryStop());
        assertFalse(reported(EPC_C));
        // Select start reports mode 5 rather than the 1 of a plain start.
        assertEquals(5, (int) events.modes.get(0));
    }

    @Test
    public void tagMemoryReadsBackWhatWasWrittenOrErased() throws Exception {
        sled.place(EPC_A, TID, 0x11223344, 0, -40);
        connect();
        byte[] data = new byte[8];
        // Bank 2 returns the TID given to place.
        assertTrue(uhf.readTagData(EPC_A, ACCESS, 2, 0, 8, data));
        assertArrayEquals(TID, data);
        assertTrue(uhf.writeTagData(EPC_A, ACCESS, 3, 2, 4, new byte[]{1, 2, 3, 4}));
        assertTrue(uhf.blockWriteTagData(EPC_A, ACCESS, 3, 8, 2, new byte[]{5, 6}));
        assertTrue(uhf.readTagData(EPC_A, ACCESS, 3, 0, 8, data));
        // Offsets count bytes: four bytes written at offset 2 fill indices 2 to 5, which gives
        // 0,0,1,2,3,4,0,0.
        assertArrayEquals(new byte[]{0, 0, 1, 2, 3, 4, 0, 0}, data);
        assertTrue(uhf.readTagData(EPC_A, ACCESS, 3, 8, 2, data));
        assertArrayEquals(new byte[]{5, 6}, Arrays.copyOf(data, 2));
        // Erasing two bytes at offset 2 zeroes indices 2 and 3, which leaves 0,0,0,0,3,4.
        assertTrue(uhf.blockEraseTagData(EPC_A, ACCESS, 3, 2, 2));
        assertTrue(uhf.readTagData(EPC_A, ACCESS, 3, 0, 6, data));
        assertArrayEquals(new byte[]{0, 0, 0, 0, 3, 4}, Arrays.copyOf(data, 6));
    }

    @Test
    public void lockAndKillTakeTheTagsPasswords() throws Exception {
        sled.place(EPC_A, TID, 0x11223344, 0x0A0B0C0D, -40);
        connect();
        assertFalse(uhf.lockTag(EPC_A, WRONG, 0x8));
        assertTrue(uhf.lockTag(EPC_A, ACCESS, 0x8));
        // Kill refuses the access password and accepts only KILL. After the kill, inventoryOnce
        // finds no tag.
        assertFalse(uhf.killTag(EPC_A, ACCESS));
        assertTrue(uhf.killTag(EPC_A, KILL));
        assertFalse(uhf.inventoryOnce(new EPC(), 1000));
    }

    @Test
    public void offlineTagsCountUploadAndClear() throws Exception {
        sled.place(EPC_A, TID, 0, 0, -40);
        sled.place(EPC_C, TID, 0, 0, -61);
        sled.scanOffline();
        connect();
        assertEquals(2, uhf.getOffLineTagsCount());
        assertTrue(uhf.getOffLineTags(0));
        assertTrue(events.await(() -> events.modes.contains(3)));
        assertTrue(uhf.stopGetOffLineTags());
        // Modes 2, 3, 3 cover the whole upload and stop.
        assertEquals(Arrays.asList(2, 3, 3), events.modes);
        assertTrue(reported(EPC_A) && reported(EPC_C));
        assertTrue(uhf.clearOffLineTags());
        assertEquals(0, uhf.getOffLineTagsCount());
    }

    @Test
    public void refusesMisalignedAccessWrongPasswordsAndCallsWhileTagsReport() throws Exception {
        connect();
        // With no tag placed, inventoryOnce returns false.
        assertFalse(uhf.inventoryOnce(new EPC(), 1000));
        sled.place(EPC_A, TID, 0x11223344, 0, -40);
        byte[] data = new byte[8];
        // An odd offset of 1 or an odd length of 3 is refused.
        assertFalse(uhf.readTagData(EPC_A, ACCESS, 2, 1, 2, data));
        assertFalse(uhf.readTagData(EPC_A, ACCESS, 2, 0, 3, data));
        assertFalse(uhf.writeTagData(EPC_A, ACCESS, 3, 1, 2, data));
        assertFalse(uhf.blockEraseTagData(EPC_A, ACCESS, 3, 0, 3));
        // Block write is refused at offset 2, though offset 8 succeeded in the memory test.
        assertFalse(uhf.blockWriteTagData(EPC_A, ACCESS, 3, 2, 2, data));
        assertFalse(uhf.readTagData(EPC_A, WRONG, 2, 0, 2, data));
        assertFalse(uhf.writeTagData(EPC_A, WRONG, 3, 0, 2, data));
        assertTrue(uhf.inventoryStart());
        assertTrue(events.await(() -> reported(EPC_A)));
        // While inventory runs, getPower gives -1, and both the read and a second inventoryStart
        // are refused until inventoryStop.
        assertEquals(-1f, uhf.getPower(), 0f);
        assertFalse(uhf.readTagData(EPC_A, ACCESS, 2, 0, 2, data));
        assertFalse(uhf.inventoryStart());
        assertTrue(uhf.inventoryStop());
        assertTrue(uhf.readTagData(EPC_A, ACCESS, 2, 0, 2, data));
    }

    /**
     * Compares the first len bytes of each recorded id, holding the events lock because callbacks
     * append to events.tags while the test reads it.
     */
    private boolean reported(byte[] epc) {
        synchronized (events) {
            return events.tags.stream().anyMatch(tag -> Arrays.equals(epc, Arrays.copyOf(tag.id, tag.len)));
        }
    }
}
