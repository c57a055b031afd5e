package com.ralnenor;

/**
 * A Tag for TLVs, resolved to a known tag type where possible.
 * @hide
 */
public class TlvTag {
    /**
     * Kept only for unknown tags. Known tags store 0 and report their value from type.
     */
    private int rawTag; //Holds the tag value if tag is an unknown
    public final TlvTagType type;

    public TlvTag(int tag) {
        type = TlvTagType.fromValue(tag);

        if (type == TlvTagType.UNKNOWN)
            rawTag = tag;
        else
            rawTag = 0;
    }

    @Override
    public boolean equals(Object obj) {
        // This is an identity comparison, so two tags built from the same value are not equal.
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }


    /**
     * Returns the tag's value
     */
    public int getTagValue() {
        if (type == TlvTagType.UNKNOWN)
            return rawTag;
        else
            return type.getValue();
    }


    /**
     * Returns the tag's name and hex value
     */
    public String toString() {
        // Formats the tag as the type name followed by the hex tag value in parentheses.
        StringBuilder builder = new StringBuilder();

        builder.append(type.toString());
        builder.append("(");

        if (type == TlvTagType.UNKNOWN)
            builder.append(ByteUtils.intToHex(rawTag));
        else
            builder.append(ByteUtils.intToHex(type.getValue()));
        builder.append(")");

        return builder.toString();
    }

}
