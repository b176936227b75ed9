package com.brivavio.uhf;

/**
 * The sled's tag filter: the EPC bytes to match, and the offset and length of the match.
 */
public class FilterCond {
    public int epclen;
    /**
     * Only the first epclen bytes count. Epclen 2 with fllen 3 is refused.
     */
    public byte[] epc = new byte[62];
    public int floffset;
    public int fllen;
}
