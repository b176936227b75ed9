package com.brivavio.uhf;

import android.content.Context;

public class UhfDevice {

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

	public static final int PARAMETER_TAG_FRELOSSLIST= 35;
    
	public enum Profile {P0, P1, P2, P3};
	public enum Session {S0, S1, S2, S3};
	public enum Target {A, B};
	public enum Switch { DISABLE, ENABLE };


	private static UhfDevice mUHFDevice = null;
	private static UhfReader mUHFServer = null;
	public static UhfDevice getInstance(Context context) {
    	if (mUHFDevice == null) {
    		mUHFDevice = new UhfDevice(context);
    	}
    	return mUHFDevice;
    }
	private UhfDevice(Context context) {
		mUHFServer = UhfReader.getInstance(context);
	}
	public void registerUhfCallback(UhfCallback callback) {
        mUHFServer.registerCallback(callback);
    }
    public void unregisterUhfCallback(UhfCallback callback) {
    	mUHFServer.unregisterCallback(callback);
    }
    public  boolean startDiscovery(int timeout) {
		return mUHFServer.startDiscovery(timeout);
	}
    public  void cancelDiscovery() {
    	mUHFServer.stopDiscovery();
	}
    public void connect(String address, int timeout) {
		mUHFServer.connect(address, timeout);
	}
	public  void disconnect() {
		mUHFServer.disconnect();
	}
	public  boolean openUsb() {
		return mUHFServer.openUsb();
	}
	public  void closeUsb(){
		mUHFServer.closeUsb();
	}
    public  String getSledName() {
    	return mUHFServer.getDeviceName();
    }
	public String getSledSN() {
		return mUHFServer.getSledSN();
	}
	public String getSledVersion() {
    	return mUHFServer.getVersion();
    }
	public  boolean setSledName(String name) {
    	return mUHFServer.setSledName(name);
    }
	public  int getSledParam(int param) {
    	return mUHFServer.getSledParam(param);
    }
	public  boolean setSledParam(int param, int value) {
    	return mUHFServer.setSledValue(param, value);
    }
	public  String getSledAddress() {
    	return mUHFServer.getSledAddress();
    }
	public  BatteryInfo getBatteryInfo() {
		return mUHFServer.getBatteryInfo();
	}
	public  float getPower() {
		return mUHFServer.getPower();
	}
	public  boolean setPower(float power) {
		return mUHFServer.setPower(power);
	}
	public  int getRegion() {
		return mUHFServer.getRegion();
	}
	public boolean setRegion(int region) {
		return mUHFServer.setRegion(region);
	}
	public  String getUHFTemp() {
		return mUHFServer.getTemperature();
	}
	public String getSledTemperature(){
		return mUHFServer.getTemperature();
	}
	public boolean inventoryOnce(EPC epc, int timeout) {
        return mUHFServer.inventoryOnce(epc, timeout);
    }
	public boolean inventoryStart() {
        return mUHFServer.inventoryStart();
    }
	public boolean inventoryStop() {
        return mUHFServer.inventoryStop();
    }
	public boolean inventorySelectStart(byte[] epc, int offset, int len) {
		return mUHFServer.inventorySelect(epc, offset, len);
	}
	public FilterCond getFilterCond() {
		return mUHFServer.getFilterCond();
	}
	public boolean setFilterCond(FilterCond filtercond) {
		return mUHFServer.setFilterCond(filtercond);
	}
	public  boolean readTagData(byte[] epc, byte[] password,
			int bank, int offset,  int len,  byte[] data) {
		return mUHFServer.readTag(epc, password, bank, offset, len, data);
	}
	public  boolean writeTagData(byte[] epc, byte[] password,
			int bank, int offset,  int len,  byte[] data) {
		return mUHFServer.writeTag(epc, password, bank, offset, len, data);
	}
	public boolean blockWriteTagData( byte[] epc,  byte[] password,
				int bank, int offset,  int len,  byte[] data) {
		return mUHFServer.writeTagWord(epc, password, bank, offset, len, data);
	}
	public boolean blockEraseTagData(byte[] epc,  byte[] password,
			int bank, int offset,  int len) {
		return mUHFServer.eraseTag(epc, password, bank, offset, len);
	}
	public boolean lockTag(byte[] epc, byte[] password, int flag) {
		return mUHFServer.lockTag(epc, password, flag);
	 }
	public boolean killTag(byte[] epc, byte[] password) {
		return mUHFServer.killTag(epc, password);
	}
	public  int getOffLineTagsCount() {
		return mUHFServer.getTagCount();
	}
	public  boolean getOffLineTags(int num) {
		return mUHFServer.getOffTags(num);
	}
	public  boolean stopGetOffLineTags() {
		return mUHFServer.stopGetOffTags();
	}
	public  boolean clearOffLineTags() {
		return mUHFServer.clearTagBuffer();
	}
	public  InvParam getInvParam() {
		return mUHFServer.getInvParam();
	}
	public  boolean setInvParam(InvParam param) {
		return mUHFServer.setInvParam(param);
	}
	public TmplParam getTmplParam(int num) {
		return mUHFServer.getTmplParam(num);
	}
	public boolean setTmplParam(int num, TmplParam param) {
		return mUHFServer.setTmplParam(num, param);
	}
	public void startScan() {
		mUHFServer.sendQueryStart();
	}
	public void stopScan() {
		mUHFServer.sendQueryStop();
	}
	
	public  int getOffLineBarcodeCount() {
		return mUHFServer.getOffBarcodeCount();
	}
	public  boolean getOffLineBarcode(int num) {
		return mUHFServer.startGetOffBarcodes(num);
	}
	public  boolean stopGetOffLineBarcode() {
		return mUHFServer.stopGetOffBarcodes();
	}
	public  boolean clearOffLineBarcode() {
		return mUHFServer.clearOffBarcodes();
	}
	public  int getScanParams(int key) {
		return mUHFServer.getScanParam(key);
	}
	public  boolean setScanParams(int key, int value) {
		return mUHFServer.setScanParam(key, value);
	}
	public int IOControl(int code, 
			 byte[] BufIn, int LenIn, 
			 byte[] BufOut, int LenOut) {
		return mUHFServer.ioControl(code, BufIn, LenIn, BufOut, LenOut);
	}

}
