package com.brivavio.uhf;

/**
 * One tag as the sled reports it: its EPC bytes (up to 62), signal strength, read count and PC flag.
 */
public class EPC {
    public int len;
    public int rssi;
    public int count;
    public int isPC;
    /**
     * Always 62 bytes long; only the first len bytes belong to the tag.
     */
    public byte[] id = new byte[62];
}
