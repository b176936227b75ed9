/*
 * Exposes a UHF sled reader to application code through one lazily created shared UhfDevice. Each
 * of its methods forwards its arguments unchanged to the UhfReader obtained from
 * UhfReader.getInstance. The context matters only on the first getInstance call, which builds the
 * object and, through the private constructor, stores the reader in a static field that every
 * later call uses. No method adds checks, retries or state of its own, so return values and
 * failure behaviour are exactly those of the matching UhfReader method. Several public names
 * differ from the reader calls they reach, so a rename on either side must keep these pairings in
 * step.
 */
package com.brivavio.uhf;

import android.content.Context;

public class UhfDevice {

	/**
	 * Integer keys for sled parameters; the values are not contiguous, with 11 and 16 to 19
	 * unassigned here, so a new key must not reuse a value already listed.
	 */
	public static final int PARAM_SLEEP_TIMEOUT = 0;
	public static final int PARAM_POWEROFF_TIMEOUT = 1;
	public static final int PARAM_DISPLAY_NAME = 2;
	public static final int PARAM_SOUND = 3;
	public static final int PARAM_SCANKEY_FUNCTION = 4;
	public static final int PARAM_SCANKEY_INVMODE = 5;
	public static final int PARAM_DISPLAY_PC = 6;
	public static final int PARAM_FASTID = 7;
	public static final int PARAM_IMPORT_TMPLNUM = 8;
	public static final int PARAM_BTCONNECT_SLEEP_TIMEOUT = 9;
	public static final int PARAM_SOUND_VOLUME = 10;
	public static final int PARAM_MAIN_SCANKEY_FUNCTION = 12;
	public static final int PARAM_STOPSCAN_ON_UP = 13;
	public static final int PARAM_LANGUAGE = 14;
	public static final int PARAM_EXPOSURE_MODE = 15;
	public static final int PARAM_SLED_DEF_SETTINGS = 20;
	public static final int PARAM_POWER_TEST = 21;
	public static final int PARAM_FREQUENCY= 22;
	public static final int PARAM_CW = 23;

	/**
	 * Uses a different PARAMETER_ prefix and lies outside the PARAM_ values above; nothing in this
	 * class reads it.
	 */
	public static final int PARAMETER_TAG_FRELOSSLIST= 35;
    
	/**
	 * Enumerations exposed for callers; no method in this class takes or returns them.
	 */
	public enum Profile {P0, P1, P2, P3};
	public enum Session {S0, S1, S2, S3};
	public enum Target {A, B};
	public enum Switch { DISABLE, ENABLE };


	/**
	 * Both fields are static: mUHFDevice holds the single instance, and mUhfReader is assigned
	 * only by the constructor, which getInstance runs at most once.
	 */
	private static UhfDevice mUHFDevice = null;
	private static UhfReader mUhfReader = null;
	/**
	 * Creates the instance on the first call and returns the same object afterwards, so a
	 * different context passed on a later call is ignored.
	 */
	public static UhfDevice getInstance(Context context) {
    	if (mUHFDevice == null) {
    		mUHFDevice = new UhfDevice(context);
    	}
    	return mUHFDevice;
    }
	private UhfDevice(Context context) {
		mUhfReader = UhfReader.getInstance(context);
	}
	public void registerUhfCallback(UhfCallback callback) {
        mUhfReader.registerCallback(callback);
    }
    public void unregisterUhfCallback(UhfCallback callback) {
    	mUhfReader.unregisterCallback(callback);
    }
    public  boolean startDiscovery(int timeout) {
		return mUhfReader.startDiscovery(timeout);
	}
    /**
     * Reaches stopDiscovery on the reader, not a method named cancel.
     */
    public  void cancelDiscovery() {
    	mUhfReader.stopDiscovery();
	}
    public void connect(String address, int timeout) {
		mUhfReader.connect(address, timeout);
	}
	public  void disconnect() {
		mUhfReader.disconnect();
	}
	public  boolean openUsb() {
		return mUhfReader.openUsb();
	}
	public  void closeUsb(){
		mUhfReader.closeUsb();
	}
    public  String getSledName() {
    	return mUhfReader.getDeviceName();
    }
	public String getSledSN() {
		return mUhfReader.getSledSN();
	}
	public String getSledVersion() {
    	return mUhfReader.getVersion();
    }
	public  boolean setSledName(String name) {
    	return mUhfReader.setSledName(name);
    }
	/**
	 * getSledParam and setSledParam take the same int key, but setSledParam forwards to
	 * setSledValue rather than a setter named after it.
	 */
	public  int getSledParam(int param) {
    	return mUhfReader.getSledParam(param);
    }
	public  boolean setSledParam(int param, int value) {
    	return mUhfReader.setSledValue(param, value);
    }
	public  String getSledAddress() {
    	return mUhfReader.getSledAddress();
    }
	public  BatteryInfo getBatteryInfo() {
		return mUhfReader.getBatteryInfo();
	}
	public  float getPower() {
		return mUhfReader.getPower();
	}
	public  boolean setPower(float power) {
		return mUhfReader.setPower(power);
	}
	public  int getRegion() {
		return mUhfReader.getRegion();
	}
	public boolean setRegion(int region) {
		return mUhfReader.setRegion(region);
	}
	/**
	 * getUHFTemp and getSledTemperature both call getTemperature, so they return the same reading.
	 */
	public  String getUHFTemp() {
		return mUhfReader.getTemperature();
	}
	public String getSledTemperature(){
		return mUhfReader.getTemperature();
	}
	public boolean inventoryOnce(EPC epc, int timeout) {
        return mUhfReader.inventoryOnce(epc, timeout);
    }
	public boolean inventoryStart() {
        return mUhfReader.inventoryStart();
    }
	public boolean inventoryStop() {
        return mUhfReader.inventoryStop();
    }
	public boolean inventorySelectStart(byte[] epc, int offset, int len) {
		return mUhfReader.inventorySelect(epc, offset, len);
	}
	public FilterCond getFilterCond() {
		return mUhfReader.getFilterCond();
	}
	public boolean setFilterCond(FilterCond filtercond) {
		return mUhfReader.setFilterCond(filtercond);
	}
	public  boolean readTagData(byte[] epc, byte[] password,
			int bank, int offset,  int len,  byte[] data) {
		return mUhfReader.readTag(epc, password, bank, offset, len, data);
	}
	public  boolean writeTagData(byte[] epc, byte[] password,
			int bank, int offset,  int len,  byte[] data) {
		return mUhfReader.writeTag(epc, password, bank, offset, len, data);
	}
	/**
	 * Block write maps to writeTagWord and block erase to eraseTag; every tag operation passes
	 * epc, password, bank, offset and len straight through without checking lengths here.
	 */
	public boolean blockWriteTagData( byte[] epc,  byte[] password,
				int bank, int offset,  int len,  byte[] data) {
		return mUhfReader.writeTagWord(epc, password, bank, offset, len, data);
	}
	public boolean blockEraseTagData(byte[] epc,  byte[] password,
			int bank, int offset,  int len) {
		return mUhfReader.eraseTag(epc, password, bank, offset, len);
	}
	public boolean lockTag(byte[] epc, byte[] password, int flag) {
		return mUhfReader.lockTag(epc, password, flag);
	 }
	public boolean killTag(byte[] epc, byte[] password) {
		return mUhfReader.killTag(epc, password);
	}
	/**
	 * The offline tag calls map to getTagCount, getOffTags, stopGetOffTags and clearTagBuffer on
	 * the reader.
	 */
	public  int getOffLineTagsCount() {
		return mUhfReader.getTagCount();
	}
	public  boolean getOffLineTags(int num) {
		return mUhfReader.getOffTags(num);
	}
	public  boolean stopGetOffLineTags() {
		return mUhfReader.stopGetOffTags();
	}
	public  boolean clearOffLineTags() {
		return mUhfReader.clearTagBuffer();
	}
	public  InvParam getInvParam() {
		return mUhfReader.getInvParam();
	}
	public  boolean setInvParam(InvParam param) {
		return mUhfReader.setInvParam(param);
	}
	public TmplParam getTmplParam(int num) {
		return mUhfReader.getTmplParam(num);
	}
	public boolean setTmplParam(int num, TmplParam param) {
		return mUhfReader.setTmplParam(num, param);
	}
	/**
	 * startScan and stopScan return nothing, so a caller cannot learn here whether sendQueryStart
	 * or sendQueryStop succeeded.
	 */
	public void startScan() {
		mUhfReader.sendQueryStart();
	}
	public void stopScan() {
		mUhfReader.sendQueryStop();
	}
	
	public  int getOffLineBarcodeCount() {
		return mUhfReader.getOffBarcodeCount();
	}
	/**
	 * Starts retrieval through startGetOffBarcodes; stopGetOffLineBarcode below is its
	 * counterpart.
	 */
	public  boolean getOffLineBarcode(int num) {
		return mUhfReader.startGetOffBarcodes(num);
	}
	public  boolean stopGetOffLineBarcode() {
		return mUhfReader.stopGetOffBarcodes();
	}
	public  boolean clearOffLineBarcode() {
		return mUhfReader.clearOffBarcodes();
	}
	public  int getScanParams(int key) {
		return mUhfReader.getScanParam(key);
	}
	public  boolean setScanParams(int key, int value) {
		return mUhfReader.setScanParam(key, value);
	}
	/**
	 * Raw passthrough: code, both buffers and their lengths go to ioControl unchanged, and its int
	 * result is returned as is.
	 */
	public int IOControl(int code, 
			 byte[] BufIn, int LenIn, 
			 byte[] BufOut, int LenOut) {
		return mUhfReader.ioControl(code, BufIn, LenIn, BufOut, LenOut);
	}

}
