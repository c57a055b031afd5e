/*
 * Decides whether a Bluetooth device counts as a supported card reader, either by a name such as
 * "Bold 1234" or "Breadcrumb 1234", or by the first three octets of its hardware address matching
 * one of three prefix lists. isSupportedDevice joins the four checks with short-circuit OR, so a
 * name match skips the address lookups. A null device fails each check.
 */
package com.ralnenor;

import android.bluetooth.BluetoothDevice;

/**
 * Utility class for advising the sdk components
 * of what Bluetooth {@link BluetoothDevice}'s should be recognized as
 * supported card readers.
 */
public class DeviceFilter {

    private static final String[] PREFIXES_20_14_15 = {
            "20:15:08",
            "20:15:09",
            "20:14:09",
            "20:14:07",
            "20:14:08",
            "20:15:07",
    };

    private static final String[] PREFIXES_5CF370 = {
            "5c:f3:70",
    };

    private static final String[] PREFIXES_001C97 = {
            "00:1c:97",
    };

    public static boolean isNamedDevice(BluetoothDevice device) {
        // The pattern needs exactly one space and four digits, so "Bold 12345" and
        // "Breadcrumb1234" both fail.
        return device != null && device.getName() != null && device.getName().matches("^(Bold|Breadcrumb) \\d{4}$");
    }

    public static boolean isB500PrefixDevice(BluetoothDevice device) {
        if (device != null) {
            String deviceIdPrefix = normalizeAddress(device.getAddress());
            for (String prefix : PREFIXES_20_14_15) {
                if (prefix.equals(deviceIdPrefix)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isB550PrefixDevice(BluetoothDevice device) {
        if (device != null) {
            String deviceIdPrefix = normalizeAddress(device.getAddress());
            for (String prefix : PREFIXES_5CF370) {
                if (prefix.equals(deviceIdPrefix)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isBtMagPrefixDevice(BluetoothDevice device) {
        if (device != null) {
            String deviceIdPrefix = normalizeAddress(device.getAddress());
            for (String prefix : PREFIXES_001C97) {
                if (prefix.equals(deviceIdPrefix)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isSupportedDevice(BluetoothDevice device) {
        return isNamedDevice(device) || isB500PrefixDevice(device) || isB550PrefixDevice(device) || isBtMagPrefixDevice(device);
    }

    /**
     * Keeps the "xx:xx:xx" part of the address in lower case, so "5C:F3:70:12:34:56" becomes
     * "5c:f3:70"; an address shorter than eight characters comes back unchanged and cannot equal
     * any listed prefix.
     */
    private static String normalizeAddress(String address) {
        if (address.length() < 8) {
            return address;
        }
        return address.substring(0, 8).toLowerCase();
    }
}
