/*
 * Card entry methods, each paired with its own string tag.
 */
package com.ralnenor;

public enum EntryMode {
    NONE("none"), SWIPED("swipe_data"), DIPPED("dip_data"), TAPPED("tap_data");

    private String value;

    EntryMode(String value) {
        this.value = value;
    }

}
