package com.brivavio.uhf;

/**
 * A barcode read by the sled's scanner.
 */
public class DecodeInfo {
    public int length;
    /**
     * The decoded text, for example 4006381333931 in the tests.
     */
    public String barcode;
}
