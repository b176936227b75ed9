/*
 * Holds ten int inventory settings read from and written to the sled; TmplParam adds a name.
 */
package com.brivavio.uhf;

/**
 * The sled's inventory parameters.
 */
public class InvParam {
    public int profile;
    public int session;
    public int target;
    public int tagfocus;
    public int toggletarget;
    public int initQ;
    public int minQ;
    public int maxQ;
    public int retryCount;
    public int threshold;
}
