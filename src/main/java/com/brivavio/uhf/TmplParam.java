package com.brivavio.uhf;

/**
 * An inventory template of the sled: a name and its inventory parameters.
 */
public class TmplParam extends InvParam {
    /**
     * Stored to 20 characters: "Cold store, aisle 12 left" reads back as "Cold store, aisle 12".
     */
    public String name;
}
