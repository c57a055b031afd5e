package com.ralnenor;

import java.util.List;

/**
 * One TLV: its tag, its value and, for a constructed tag, the TLVs nested in the value.
 */
public class TlvNode {
    private final int firstTagByte;
    private final TlvTag tag;
    private int length;
    private byte[] value;
    List<TlvNode> children;

    /**
     * A node read by the parser: the value and children are set afterwards.
     */
    public TlvNode(int firstTagByte, TlvTag tag, int numTagBytes, int length, int numLengthBytes) {
        this.firstTagByte = firstTagByte;
        this.tag = tag;
        this.length = length;
    }

    /**
     * A primitive node built to be sent.
     */
    public TlvNode(TlvTagType type, byte[] value) {
        this(firstByte(type.getValue()), new TlvTag(type.getValue()), 0, 0, 0);
        setValue(value);
    }

    /**
     * A template built to be sent; it is encoded from its children.
     */
    public TlvNode(TlvTagType type, List<TlvNode> children) {
        this(firstByte(type.getValue()), new TlvTag(type.getValue()), 0, 0, 0);
        this.children = children;
    }

    private static int firstByte(int tagValue) {
        while (tagValue > 0xFF) {
            tagValue >>>= 8;
        }
        return tagValue;
    }

    /**
     * Bit 6 of the first tag byte marks a constructed tag (a template).
     */
    public boolean isConstructed() {
        return (firstTagByte & 0x20) != 0;
    }

    public TlvTag getTag() {
        return tag;
    }

    /**
     * The length of the value, without the tag and length bytes.
     */
    public int getLength() {
        return length;
    }

    public int getValueLength() {
        return getLength();
    }

    public byte[] getValue() {
        return value;
    }

    public void setValue(byte[] value) {
        this.value = value;
        length = value == null ? 0 : value.length;
    }

    /**
     * Null for a primitive node.
     */
    public List<TlvNode> getChildren() {
        return children;
    }

    /**
     * The value as lower-case hex, so 47 61 gives "4761".
     */
    public String getValueHex() {
        return ByteUtils.bytesToHex(value);
    }

    public String getStringValue() {
        return getValueHex();
    }

    /**
     * The children of a template, or the value of a primitive node; null when there is none.
     */
    public Object getParsedValue() {
        if (isConstructed() && children != null) {
            return children;
        }
        return value == null || value.length == 0 ? null : value;
    }

    @Override
    public String toString() {
        return tag + (children != null ? children.toString() : "=" + getValueHex());
    }
}
