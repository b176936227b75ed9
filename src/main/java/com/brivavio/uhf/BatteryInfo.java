package com.brivavio.uhf;

/**
 * The sled's battery: level, current, voltage and temperature in degrees.
 */
public class BatteryInfo {
    public int level;
    public int current;
    public int voltage;
    /**
     * Degrees: a sled value of 287 reads back as 28.7.
     */
    public float temperature;
}
