/*
 * A Command that carries a payload and encodes itself through FrameCodec.buildFrame, with its code
 * as the head byte and its sub value as the command byte. The two-argument constructor gives code
 * 'P' the sub value 0x80 and every other code 0x00. copy keeps the sub value and shares the
 * payload array.
 */
package com.ralnenor;

final class SecureFrame extends Command {

  protected static final byte[] SIGNATURE_BYTES = {0x53, 0x01, (byte) 0xdb, (byte) 0xc8};
  protected static final byte[] SEED_BYTES = {0x0f, 0x60, 0x35, 0x4b, 0x5d, (byte) 0x94, (byte) 0xdc, (byte) 0xba};
  private byte[] payload;

  protected SecureFrame(byte command, byte[] payload) {
    super(command, (byte) 0x00);
    if (command == 'P') {
      this.setSub((byte) 0x80);
    }
    this.payload = payload;
  }

  protected SecureFrame(byte code, byte sub, byte[] payload) {
    super(code, sub);
    this.payload = payload;
  }

  protected final byte[] getPayload() {
    return this.payload;
  }

  @Override
  protected final byte[] encode() {
    return FrameCodec.buildFrame(this.getCode(), this.getSub(), this.payload);
  }

  @Override
  protected final Command copy() {
    return new SecureFrame(this.getCode(), this.getSub(), this.payload);
  }

  @Override
  public final boolean equals(Object cmd) {
    // Compares the code and the payload contents only, so frames that differ just in sub are
    // equal. Two null payloads are equal; a single null payload throws inside the try and yields
    // false.
    if (cmd instanceof SecureFrame) {
      SecureFrame command = (SecureFrame) cmd;
      if (command.getCode() == this.getCode()) {
        if (command.payload == null && this.payload == null) {
          return true;
        }
        try {
          if (command.payload.length == this.payload.length) {
            for (int i = 0; i < payload.length; i++) {
              if (command.payload[i] != payload[i]) {
                return false;
              }
            }
            return true;
          }
        } catch (Exception e) {
          // Only one side has a payload: not equal
        }
      }
    }
    return false;
  }
}
