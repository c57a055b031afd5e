/*
 * Parses one reader response frame laid out as start byte, mode byte, length byte, payload, an
 * optional two-byte status word, and a final checksum byte. splitMessages cuts a buffer of
 * back-to-back frames into single frames using each frame's length byte, and parse or parseBytes
 * fills the fields of one frame. Modes 0x01 and 0x41 carry no status word; every other mode has
 * SW1 and SW2 just before the checksum. The query methods read the stored mode and status bytes,
 * so parseBytes must run first.
 */
package com.ralnenor;

import java.util.ArrayList;
import java.util.List;

public class ResponseFrame {
  private byte[] startByte;
  private byte[] mode;
  private byte[] length;
  private byte[] payload;
  private byte[] statusSw1;
  private byte[] statusSw2;
  private byte[] checksum;
  private byte[] raw;
  private String statusWord;

  public static final String TAG = "com.ralnenor.gl";

  public ResponseFrame() {
  }

  public void setStartByte(byte[] startByte) {
    this.startByte = startByte;
  }

  public void setMode(byte[] mode) {
    this.mode = mode;
  }

  public void setLength(byte[] length) {
    this.length = length;
  }

  public void setRaw(byte[] raw) {
    this.raw = raw;
  }

  public byte[] getPayload() {
    return payload;
  }

  public void setPayload(byte[] payload) {
    this.payload = payload;
  }

  public byte[] getStatusSw1() {
    return statusSw1;
  }

  public void setStatusSw1(byte[] statusSw1) {
    this.statusSw1 = statusSw1;
  }

  public byte[] getStatusSw2() {
    return statusSw2;
  }

  public void setStatusSw2(byte[] statusSw2) {
    this.statusSw2 = statusSw2;
  }

  public byte[] getChecksum() {
    return checksum;
  }

  public void setChecksum(byte[] checksum) {
    this.checksum = checksum;
  }

  public byte[] getMode() {
    return this.mode;
  }

  public static ResponseFrame parse(byte[] bytes) {
    ResponseFrame responseFrame = new ResponseFrame();
    responseFrame.parseBytes(bytes);
    return responseFrame;
  }

  public static List<byte[]> splitMessages(byte[] bytes) {
    List<byte[]> result = new ArrayList<>();
    int totalLength = bytes.length;
    int start = 0;
    // At least three bytes are needed to reach the length byte; trailing bytes that do not make a
    // complete frame are left out of the result.
    while (totalLength - start >= 3) {
      byte lengthToRead = bytes[start + 2];
      // For example, length byte 0x05 gives 3 + 5 + 1 = 9 bytes, and the 0xFF mask keeps lengths
      // above 127 positive.
      int messageSize = 3 /* Preamble size */ + (lengthToRead & 0xFF) + 1 /* Checksum size */;
      if (messageSize > totalLength - start) {
        break;
      }
      byte[] aTlvMessage = SdkUtils.subArray(bytes, start, messageSize);
      result.add(aTlvMessage);
      start += messageSize;
    }
    return result;
  }

  public void parseBytes(byte[] bytes) {
    if (bytes == null || bytes.length < 4) {
      throw new IllegalArgumentException("Frame too short");
    }
    // A frame with a status word needs six bytes: three header bytes, two status bytes and one
    // checksum byte.
    boolean hasStatusWord = !(bytes[1] == 0x01 || bytes[1] == 0x41);
    if (hasStatusWord && bytes.length < 6) {
      throw new IllegalArgumentException("Frame too short");
    }
    setRaw(bytes);
    setStartByte(new byte[] {
            (byte) (bytes[0] & 0xFF)
    });
    setMode(new byte[] {
            (byte) (bytes[1] & 0xFF)
    });
    setLength(new byte[] {
            (byte) (bytes[2] & 0xFF)
    });
    setChecksum(new byte[] {
            (byte) (bytes[bytes.length - 1] & 0xFF)
    });
    // Modes 0x01 and 0x41 carry no status word before the checksum
    if (getMode()[0] == 0x01 || getMode()[0] == 0x41) {
      // The payload is everything between the three header bytes and the checksum, worked out from
      // the array size rather than the length byte.
      byte[] payload = new byte[bytes.length - 4];
      System.arraycopy(bytes, 3, payload, 0, bytes.length - 4);
      setPayload(payload);
    } else {
      setStatusSw1(new byte[] {
              (byte) (bytes[bytes.length - 3] & 0xFF)
      });
      setStatusSw2(new byte[] {
              (byte) (bytes[bytes.length - 2] & 0xFF)
      });
      int statusbuilder = bytes[bytes.length - 3] & 0xFF;
      statusbuilder = statusbuilder << 8;
      statusbuilder = statusbuilder | (bytes[bytes.length - 2] & 0xFF);
      setStatusWord(Integer.toHexString(statusbuilder));
      // For example, SW1 0x90 and SW2 0x00 give 0x9000 and the string "9000"; toHexString drops
      // leading zeros, so 0x0105 becomes "105".
      byte[] payload = new byte[bytes.length - 6];
      System.arraycopy(bytes, 3, payload, 0, bytes.length - 6);
      setPayload(payload);
    }
  }

  public String getStatusWord() {
    return statusWord;
  }

  public void setStatusWord(String statusWord) {
    this.statusWord = statusWord;
  }

  // Status word 0x9000
  public boolean isSuccess() {
    // Needs a frame with a status word, because in modes 0x01 and 0x41 the SW fields stay null.
    return getStatusSw1()[0] == (byte) 0x90 && getStatusSw2()[0] == 0x00;
  }

  public boolean isModeZero() {
    return getMode()[0] == 0x00;
  }

  public boolean isModeOne() {
    return getMode()[0] == 0x01 || getMode()[0] == 0x41;
  }

  public boolean isModeSixtyFour() {
    return getMode()[0] == 0x40;
  }
}
