package com.ralnenor;

/**
 * Status codes a Bluetooth reader reports in its Status_Code tag.
 */
public enum DeviceStatus {
    MPIRestarting((byte) 0x01);

    private final byte code;

    DeviceStatus(byte code) {
        this.code = code;
    }

    public byte getCode() {
        return code;
    }

    /**
     * Null for a code not listed here.
     */
    public static DeviceStatus fromCode(byte code) {
        for (DeviceStatus status : values()) {
            if (status.code == code) {
                return status;
            }
        }
        return null;
    }
}
