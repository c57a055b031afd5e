package com.ralnenor;

/**
 * A frame to or from the A200 reader: a command code and a sub byte. Subclasses add the payload
 * and the encoding.
 */
abstract class Command {
    private final byte code;
    private byte sub;

    protected Command(byte code, byte sub) {
        this.code = code;
        this.sub = sub;
    }

    protected final byte getCode() {
        return code;
    }

    protected final byte getSub() {
        return sub;
    }

    protected final void setSub(byte sub) {
        this.sub = sub;
    }

    /**
     * The code under the name the controller reads inbound frames by.
     */
    protected byte getCommand() {
        return code;
    }

    protected byte[] getPayload() {
        return null;
    }

    /**
     * Payload length, 0 when there is none.
     */
    protected int getLength() {
        byte[] payload = getPayload();
        return payload == null ? 0 : payload.length;
    }

    protected abstract byte[] encode();

    protected abstract Command copy();
}
