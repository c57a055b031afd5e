/*
 * Computes a one-byte XOR checksum over a hex string and returns it as hex.
 */
package com.ralnenor;

public class HexChecksum {

    public static String toHexString(byte[] bytes) {
        return ByteUtils.bytesToHex(bytes);
    }

    public static String calculateChecksum(String hex) {
        byte[] sum = hexToBytes(hex);
        // Starts from the first byte and XORs in the rest, so "0102" gives 0x01 ^ 0x02 = 0x03; an
        // empty string has no first byte and throws.
        byte[] checksum = new byte[] { sum[0] };
        for (int i = 1; i < sum.length; i++) {
            checksum[0] ^= sum[i];
        }
        return toHexString(checksum);
    }

    private static byte[] hexToBytes(String hexString) {
        if (hexString == null) {
            throw new IllegalArgumentException("this hexString must not be empty");
        }

        hexString = hexString.toLowerCase();
        int byteCount = hexString.length();

        // One slot per character is twice what the pairs fill, and the zero bytes left at the end
        // do not change the XOR.
        byte[] byteData = new byte[byteCount];
        char hexChar0;
        char hexChar1;
        byte firstNibble;
        byte secondNibble;
        for (int i = 0; i < byteData.length / 2; i++) {
            hexChar0 = hexString.charAt(i*2);
            hexChar1 = hexString.charAt(i*2 + 1);

            // Character.digit returns -1 for a non-hex character, and the mask turns that into
            // 0xF.
            firstNibble = (byte)(Character.digit(hexChar0, 16) & 0xF);
            secondNibble = (byte)(Character.digit(hexChar1, 16) & 0xF);
            byteData[i] = (byte)((secondNibble & 0xF) | ((firstNibble  << 4) & 0xF0));
        }

        return byteData;
    }
}
