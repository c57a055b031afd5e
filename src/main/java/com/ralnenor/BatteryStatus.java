package com.ralnenor;

/**
 * The battery level, in percent, that a Bluetooth reader reports in its Battery_Data tag.
 */
public class BatteryStatus {
    private final byte level;

    private BatteryStatus(byte level) {
        this.level = level;
    }

    public byte getLevel() {
        return level;
    }

    /**
     * Null for a code outside 0 to 100.
     */
    public static BatteryStatus fromCode(byte code) {
        return code < 0 || code > 100 ? null : new BatteryStatus(code);
    }

    @Override
    public String toString() {
        return level + "%";
    }
}
