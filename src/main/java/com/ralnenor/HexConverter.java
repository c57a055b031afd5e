/*
 * Turns raw bytes into text. It first writes them as hex and then reads each two-digit pair back
 * as one character code, so each byte becomes the char of its unsigned value.
 */
package com.ralnenor;

public class HexConverter {
  protected static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

  public static String hexToText(String hex) {
    StringBuilder output = new StringBuilder();
    for (int i = 0; i < hex.length(); i += 2) {
      String str = hex.substring(i, i + 2);
      // For example "41" parses to 65, which is appended as 'A'.
      output.append((char) Integer.parseInt(str, 16));
    }
    return output.toString();
  }

  public static String bytesToText(byte[] bytes) {
    return hexToText(bytesToHex(bytes));
  }

  private static String bytesToHex(byte[] bytes) {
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
}
