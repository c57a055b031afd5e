/*
 * Turns command bytes into playable audio. buildFrame lays out head, command, a two-byte
 * big-endian payload length, the payload and a checksum. buildShortFrame lays out a fixed first
 * byte, prefix, command and checksum. Both pass the bytes to resampleSignal, which calls
 * PreambleEncoder with widths and a preamble factor chosen from SignalConfig.carrierHz. The hex
 * helpers format bytes for the outgoing trace and parse hex text.
 */
package com.ralnenor;

import java.io.ByteArrayOutputStream;

final class FrameCodec {

  protected static CardReaderController engine;
  protected static final byte[] HEADER = {(byte) 0xcd,
                                          (byte) 0xd1,
                                          (byte) 0xcd,
                                          (byte) 0x1f};
  //                                      (-51) (-47) (-51) (31)
  private static char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

  /**
   * At 11025 Hz both widths are scaled by 3.675 and rounded up; for example, 20 becomes 74. A
   * carrier strictly between 2999 and 3001 uses the low preamble factor; any other carrier uses the
   * high one.
   */
  private static byte[] resampleSignal(byte[] bytes) {
    int blockWidth = 2 * AudioConstants.preambleLength;
    int filterWidth = AudioConstants.postambleLength;
    if (SignalConfig.carrierHz == 11025.0D) {
      blockWidth = (int) Math.ceil(blockWidth * 3.675);
      filterWidth = (int) Math.ceil(filterWidth * 3.675);
    }
    if (SignalConfig.carrierHz > 2999 && SignalConfig.carrierHz < 3001) {
      return PreambleEncoder.encode(bytes, SignalConfig.carrierHz, false, blockWidth, filterWidth, AudioConstants.lowPreambleFactor);
    }
    return PreambleEncoder.encode(bytes, SignalConfig.carrierHz, false, blockWidth, filterWidth, AudioConstants.highPreambleFactor);
  }

  protected static byte[] buildFrame(byte head, byte cmd, byte[] payload) {
    ByteArrayOutputStream comboStream = new ByteArrayOutputStream();
    comboStream.write(head);
    comboStream.write(cmd);
    // Writes the high byte and then the low byte of the payload length: 300 bytes gives 0x01,
    // 0x2C, and a length above 65535 keeps only its low 16 bits. A null payload writes length 0
    // and no payload bytes.
    comboStream.write((byte) (payload == null ? 0 : payload.length >> 8));
    comboStream.write((byte) (payload == null ? 0 : payload.length));
    if (null != payload) {
      comboStream.write(payload, 0, payload.length);
    }
    ByteArrayOutputStream resultStream = new ByteArrayOutputStream();
    resultStream.write(head);
    resultStream.write(cmd);
    resultStream.write((byte) (payload == null ? 0 : payload.length >> 8));
    resultStream.write((byte) (payload == null ? 0 : payload.length));
    if (null != payload) {
      resultStream.write(payload, 0, payload.length);
    }
    // The checksum covers head, command, length and payload, the same bytes already in
    // comboStream.
    comboStream.write(Checksum.compute(resultStream.toByteArray()));
    ByteArrayOutputStream finalStream = new ByteArrayOutputStream();
    finalStream.write(resultStream.toByteArray(), 0, resultStream.size());
    finalStream.write(Checksum.compute(resultStream.toByteArray()));
    String cmdHeader = "out:" + bytesToHex(finalStream.toByteArray());
    Logger.trace();
    String rawCmdHex = "out:" + bytesToHex(finalStream.toByteArray());
    CardReaderController.traceOutgoing();
    byte[] cmdHex = comboStream.toByteArray();
    // The encoded signal is built from comboStream; finalStream holds the same bytes and feeds
    // only the hex strings.
    return resampleSignal(cmdHex);
  }

  protected static byte[] buildShortFrame(byte prefix, byte cmd) {
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    // Short frames have no length field: four bytes in all, with the checksum over the first
    // three.
    stream.write((byte) 0xF1);
    stream.write(prefix);
    stream.write(cmd);
    ByteArrayOutputStream resultStream = new ByteArrayOutputStream();
    resultStream.write((byte) 0xF1);
    resultStream.write(prefix);
    resultStream.write(cmd);
    stream.write(Checksum.compute(resultStream.toByteArray()));
    ByteArrayOutputStream finalStream = new ByteArrayOutputStream();
    finalStream.write(resultStream.toByteArray(), 0, resultStream.size());
    finalStream.write(Checksum.compute(resultStream.toByteArray()));
    String cmdHeader = "out:" + bytesToHex(finalStream.toByteArray());
    Logger.trace();
    String rawCmdHex = "out:" + bytesToHex(finalStream.toByteArray());
    CardReaderController.traceOutgoing();
    byte[] cmdHex = stream.toByteArray();
    return resampleSignal(cmdHex);
  }

  protected static byte[] hexToBytes(String hex) {
    // Expects an even-length string of hex digits, and turns each pair into one byte, high digit
    // first, so "1F" gives 16 + 15 = 31. An odd length makes charAt(i + 1) throw at the last
    // digit.
    int len = hex.length();
    byte[] rawCmd = new byte[len / 2];
    for (int i = 0; i < len; i += 2) {
      rawCmd[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                              + Character.digit(hex.charAt(i + 1), 16));
    }
    return rawCmd;
  }

  protected static String bytesToHex(byte[] bytes) {
    char[] hexChars = new char[bytes.length << 1];
    for (int i = 0; i < bytes.length; i++) {
      // Masking with 0xFF maps a negative byte into 0..255, so (byte) -1 prints as FF instead of
      // producing a negative array index.
      int hex = bytes[i] & 0xFF;
      hexChars[i << 1] = HEX_DIGITS[hex >>> 4];
      hexChars[(i << 1) + 1] = HEX_DIGITS[hex & 0x0F];
    }
    return new String(hexChars);
  }

  protected static String byteToHex(byte raw) {
    // Uses the same two-character upper-case form as one byte of bytesToHex; for example, 0x0A
    // gives 0A.
    char[] rawHex = new char[2];
    int hexVal = raw & 0xFF;
    rawHex[0] = HEX_DIGITS[hexVal >>> 4];
    rawHex[1] = HEX_DIGITS[hexVal & 0x0F];
    return new String(rawHex);
  }

}
