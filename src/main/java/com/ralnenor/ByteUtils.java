/*
 * Static helpers that turn hex strings into byte arrays and back, format one value as two hex
 * digits, and read a byte as its unsigned value.
 */
package com.ralnenor;

public class ByteUtils {
  public static byte[] hexToBytes(String hexString) {
    int len = hexString.length();
    byte[] data = new byte[len / 2];
    // Each pair of characters fills one byte: the first digit shifted left four bits plus the
    // second, so "1F" gives 16 + 15 = 31.
    for (int i = 0; i < len; i += 2) {
      data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
          + Character.digit(hexString.charAt(i+1), 16));
    }
    return data;
  }

  public static String intToHex(int i) {
    // Masking with 0xFF keeps the low byte, and %2s pads to two characters with zeros, so 10
    // becomes "0a".
    return String.format("%2s", Integer.toHexString(i & 0xFF)).replace(' ', '0');
  }

  public static String bytesToHex(byte[] bytes) {
    if (bytes != null && bytes.length != 0) {
      StringBuilder sb = new StringBuilder();
      for (byte b : bytes) {
        sb.append(String.format("%2s", Integer.toHexString(b & 0xFF)).replace(' ', '0'));
      }
      return sb.toString();
    } else {
      return "";
    }
  }

  public static int toUnsignedInt(byte b) {
    return (b & 0xff);
  }
}
