/*
 * Checks that sled settings set through UhfDevice read back, that text is cut to 20 characters,
 * that out-of-range values are refused and leave the old value, and that every call gives -1, null
 * or false with no link open. Most tests connect first through SledTestBase. The last test never
 * connects, so each call takes its not-connected path. params and assertSameParams fill and
 * compare all ten InvParam fields.
 */
package com.brivavio.uhf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SettingsTest extends SledTestBase {

    @Test
    public void identityReadsBackWhatWasSet() throws Exception {
        connect();
        assertTrue(uhf.setSledName("Dock 7"));
        assertEquals("Dock 7", uhf.getSledName());
        // The serial number is set through UhfReader, since the test reads it back through
        // uhf.getSledSN.
        assertTrue(UhfReader.getInstance(context).setSledSN("SN-0042"));
        assertEquals("SN-0042", uhf.getSledSN());
        assertTrue(uhf.setSledName("Dock 7, north loading bay"));
        // The name is kept to 20 characters: "Dock 7, north loading bay" reads back as "Dock 7,
        // north loadin".
        assertEquals("Dock 7, north loadin", uhf.getSledName());
        assertTrue(UhfReader.getInstance(context).setSledSN("SN-0042-BV24A-0001-A7"));
        // The serial is cut the same way; the 21-character value loses its last character.
        assertEquals("SN-0042-BV24A-0001-A", uhf.getSledSN());
        assertEquals("V2.1.0&1.2.3.4", uhf.getSledVersion());
        assertEquals(ADDRESS, uhf.getSledAddress());
    }

    @Test
    public void sledParamsReadBackAndDefaultsRestore() throws Exception {
        connect();
        int factorySound = uhf.getSledParam(UhfDevice.PARAM_SOUND);
        assertTrue(uhf.setSledParam(UhfDevice.PARAM_SLEEP_TIMEOUT, 9999));
        // 1 - factorySound turns 0 into 1 or 1 into 0, so the change shows whichever default the
        // sled starts with.
        assertTrue(uhf.setSledParam(UhfDevice.PARAM_SOUND, 1 - factorySound));
        assertEquals(9999, uhf.getSledParam(UhfDevice.PARAM_SLEEP_TIMEOUT));
        assertEquals(1 - factorySound, uhf.getSledParam(UhfDevice.PARAM_SOUND));
        // Restores defaults, after which the sound reads its first value again and the sleep
        // timeout reads 300.
        assertTrue(uhf.setSledParam(UhfDevice.PARAM_SLED_DEF_SETTINGS, 0));
        assertEquals(factorySound, uhf.getSledParam(UhfDevice.PARAM_SOUND));
        assertEquals(300, uhf.getSledParam(UhfDevice.PARAM_SLEEP_TIMEOUT));
    }

    @Test
    public void batteryInfoComesFromTheSled() throws Exception {
        sled.battery(64, -350, 3812, 287);
        connect();
        BatteryInfo battery = uhf.getBatteryInfo();
        assertEquals(64, battery.level);
        assertEquals(-350, battery.current);
        assertEquals(3812, battery.voltage);
        // The 287 handed to the sled reads back divided by ten, as 28.7.
        assertEquals(28.7f, battery.temperature, 0.001f);
    }

    @Test
    public void powerAndRegionReadBack() throws Exception {
        connect();
        assertTrue(uhf.setPower(22.5f));
        assertEquals(22.5f, uhf.getPower(), 0.001f);
        assertTrue(uhf.setRegion(3));
        assertEquals(3, uhf.getRegion());
    }

    @Test
    public void temperatureOfTheUhfModule() throws Exception {
        sled.temperature(-7);
        connect();
        assertEquals("-7", uhf.getUHFTemp());
        // Both getters return the same temperature as a decimal string.
        assertEquals("-7", uhf.getSledTemperature());
    }

    @Test
    public void filterReadsBack() throws Exception {
        connect();
        FilterCond filter = new FilterCond();
        filter.epclen = 4;
        filter.epc = new byte[]{0x30, 0x08, 0x33, (byte) 0xB2};
        filter.floffset = 2;
        filter.fllen = 3;
        assertTrue(uhf.setFilterCond(filter));
        FilterCond back = uhf.getFilterCond();
        assertEquals(4, back.epclen);
        // back.epc is 62 bytes long, so only its first epclen bytes are compared.
        assertArrayEquals(filter.epc, java.util.Arrays.copyOf(back.epc, 4));
        assertEquals(2, back.floffset);
        assertEquals(3, back.fllen);
    }

    @Test
    public void inventoryParamsReadBackWithTheirFlagsPacked() throws Exception {
        connect();
        InvParam param = params(new InvParam());
        assertTrue(uhf.setInvParam(param));
        assertSameParams(param, uhf.getInvParam());
    }

    @Test
    public void templatesTwoToNineReadBackWithTheirName() throws Exception {
        connect();
        TmplParam param = (TmplParam) params(new TmplParam());
        param.name = "Cold store";
        // Templates 2 to 9 are writable. refusesWhatIsOutOfRange shows 1 and 10 refused.
        assertTrue(uhf.setTmplParam(9, param));
        TmplParam back = uhf.getTmplParam(9);
        assertEquals("Cold store", back.name);
        assertSameParams(param, back);
        param.name = "Cold store, aisle 12 left";
        assertTrue(uhf.setTmplParam(2, param));
        // The template name is also cut to 20 characters, "Cold store, aisle 12".
        assertEquals("Cold store, aisle 12", uhf.getTmplParam(2).name);
        // Template 0 reads "Default" and template 1 reads "Fast", yet neither was set in this
        // test.
        assertEquals("Default", uhf.getTmplParam(0).name);
    }

    @Test
    public void scannerParamsReadBack() throws Exception {
        connect();
        assertTrue(uhf.setScanParams(0x1, 30));
        assertTrue(uhf.setScanParams(0x2, 7));
        assertTrue(uhf.setScanParams(0x703, 1234));
        assertTrue(uhf.setScanParams(0xf01, 0));
        assertEquals(30, uhf.getScanParams(0x1));
        assertEquals(7, uhf.getScanParams(0x2));
        assertEquals(1234, uhf.getScanParams(0x703));
        assertEquals(0, uhf.getScanParams(0xf01));
        // Code 0x101 was never set in this test and reads 1.
        assertEquals(1, uhf.getScanParams(0x101));
    }

    @Test
    public void refusesWhatIsOutOfRange() throws Exception {
        connect();
        // The sleep timeout accepts 9999 but refuses 10000.
        assertFalse(uhf.setSledParam(UhfDevice.PARAM_SLEEP_TIMEOUT, 10000));
        assertFalse(uhf.setSledParam(UhfDevice.PARAM_POWEROFF_TIMEOUT, -1));
        assertFalse(uhf.setSledParam(UhfDevice.PARAM_SOUND_VOLUME, 9));
        assertEquals(-1, uhf.getSledParam(UhfDevice.PARAM_IMPORT_TMPLNUM));
        FilterCond filter = new FilterCond();
        filter.epclen = 2;
        filter.fllen = 3;
        // Refused because fllen 3 exceeds epclen 2.
        assertFalse(uhf.setFilterCond(filter));
        TmplParam template = new TmplParam();
        template.name = "x";
        assertFalse(uhf.setTmplParam(1, template));
        assertFalse(uhf.setTmplParam(10, template));
        assertEquals("Fast", uhf.getTmplParam(1).name);
        assertNull(uhf.getTmplParam(10));
        assertNull(uhf.getTmplParam(-1));
        assertFalse(uhf.setScanParams(0x1, 31));
        assertFalse(uhf.setScanParams(0x2, 31));
        // Code 0x1 still reads 10 after its refused set.
        assertEquals(10, uhf.getScanParams(0x1));
        assertFalse(uhf.setPower(33.0f));
        // 33.0 dBm is refused, and the power stays at the 27.0 it read on connecting.
        assertEquals(27.0f, uhf.getPower(), 0.001f);
    }

    @Test
    public void everyCallFailsWithNothingConnected() {
        byte[] epc = {1, 2};
        byte[] pwd = new byte[4];
        byte[] out = new byte[64];
        assertNull(uhf.getSledName());
        assertNull(uhf.getSledSN());
        assertFalse(UhfReader.getInstance(context).setSledSN("x"));
        assertNull(uhf.getSledVersion());
        assertFalse(uhf.setSledName("x"));
        assertEquals(-1, uhf.getSledParam(0));
        assertFalse(uhf.setSledParam(0, 1));
        assertNull(uhf.getSledAddress());
        assertNull(uhf.getBatteryInfo());
        assertEquals(-1f, uhf.getPower(), 0f);
        assertFalse(uhf.setPower(20f));
        assertEquals(-1, uhf.getRegion());
        assertFalse(uhf.setRegion(1));
        assertNull(uhf.getUHFTemp());
        assertNull(uhf.getSledTemperature());
        assertFalse(uhf.inventoryOnce(new EPC(), 500));
        assertFalse(uhf.inventoryStart());
        assertFalse(uhf.inventoryStop());
        assertFalse(uhf.inventorySelectStart(epc, 0, 2));
        assertNull(uhf.getFilterCond());
        assertFalse(uhf.setFilterCond(new FilterCond()));
        assertFalse(uhf.readTagData(epc, pwd, 1, 0, 2, out));
        assertFalse(uhf.writeTagData(epc, pwd, 3, 0, 2, out));
        assertFalse(uhf.blockWriteTagData(epc, pwd, 3, 0, 2, out));
        assertFalse(uhf.blockEraseTagData(epc, pwd, 3, 0, 2));
        assertFalse(uhf.lockTag(epc, pwd, 1));
        assertFalse(uhf.killTag(epc, pwd));
        assertEquals(-1, uhf.getOffLineTagsCount());
        assertFalse(uhf.getOffLineTags(0));
        assertFalse(uhf.stopGetOffLineTags());
        assertFalse(uhf.clearOffLineTags());
        assertNull(uhf.getInvParam());
        assertFalse(uhf.setInvParam(new InvParam()));
        assertNull(uhf.getTmplParam(2));
        assertFalse(uhf.setTmplParam(2, new TmplParam()));
        assertEquals(-1, uhf.getOffLineBarcodeCount());
        assertFalse(uhf.getOffLineBarcode(0));
        assertFalse(uhf.stopGetOffLineBarcode());
        assertFalse(uhf.clearOffLineBarcode());
        assertEquals(-1, uhf.getScanParams(0x1));
        assertFalse(uhf.setScanParams(0x1, 1));
        assertEquals(-1, uhf.IOControl(UhfDevice.PARAMETER_TAG_FRELOSSLIST, null, 0, out, out.length));
        assertFalse(uhf.openUsb());
    }

    /**
     * Sets every field except tagfocus to a nonzero value, so a field dropped on the way would
     * show. It returns the same object, so the cast back to TmplParam works.
     */
    private static InvParam params(InvParam param) {
        param.profile = 2;
        param.session = 3;
        param.target = 1;
        param.tagfocus = 0;
        param.toggletarget = 1;
        param.initQ = 5;
        param.minQ = 2;
        param.maxQ = 9;
        param.retryCount = 4;
        param.threshold = 6;
        return param;
    }

    /**
     * Compares through two arrays so a failure prints all ten values side by side.
     */
    private static void assertSameParams(InvParam expected, InvParam actual) {
        int[] e = {expected.profile, expected.session, expected.target, expected.tagfocus, expected.toggletarget,
                expected.initQ, expected.minQ, expected.maxQ, expected.retryCount, expected.threshold};
        int[] a = {actual.profile, actual.session, actual.target, actual.tagfocus, actual.toggletarget,
                actual.initQ, actual.minQ, actual.maxQ, actual.retryCount, actual.threshold};
        assertArrayEquals(e, a);
    }
}
