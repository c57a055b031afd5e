/*
 * Converts between bytes and TlvNode trees in a BER-style tag-length-value layout. parseTlv walks
 * the array from left to right and reads, for each node, a tag of one or more bytes, a short-form
 * or long-form length and the value. It recurses through parseTlvSlice into nodes reported as
 * constructed. On truncated or malformed input it stops and returns the nodes read so far rather
 * than throwing. encodeTlv and encodeTlvList go the other way, rebuilding constructed nodes from
 * their children, and encodeTlvWithTag writes one tag, the length and the value.
 */
package com.ralnenor;

import java.util.ArrayList;
import java.util.List;

/**
 * Encodes and decodes TLVs.
 * @hide
 */
public class TlvCodec {

    public static final String TAG = "com.ralnenor.go";

    /**
     * A null array gives an empty list, so the result is never null.
     */
    public static List<TlvNode> parseTlv(byte[] data) {

        List<TlvNode> dat = new ArrayList<TlvNode>();

        if (data == null)
            return dat;

        int pos = 0;

        while (pos < data.length) {
            int numTagBytes = 1;

            // tag keeps only the first byte, which is what TlvNode receives, while tagVal gathers
            // every tag byte for the TlvTag lookup.
            int tag = ByteUtils.toUnsignedInt(data[pos]);
            int tagVal = tag;
            //## HANDLE MULTI-BYTE TAGS
            if ((tag & 0x1f) == 0x1f) {
                //## FOLD THE FOLLOWING TAG BYTES INTO ONE TAGVAL, UP TO AND INCLUDING THE FIRST ONE WITHOUT THE HIGH BIT
                for (numTagBytes = 1; pos + numTagBytes < data.length; numTagBytes++) {
                    // Example: the bytes 9F 02 give tag 0x9F, whose low five bits are all set,
                    // then tagVal 0x9F02; 02 has no high bit, so numTagBytes ends at 2.
                    tagVal = (tagVal << 8) + ByteUtils.toUnsignedInt(data[pos + numTagBytes]);
                    if ((data[pos + numTagBytes] & 0x80) != 0x80) {
                        numTagBytes++;
                        break;
                    }
                }
            }


            // A first tag byte of 0x0F ends parsing, and everything after it is ignored.
            if (tag == 0x0F) {
                break;
            }

            TlvTag type = new TlvTag(tagVal);
            int len = 0;
            int numlenbytes = 1;

            // A tag with no byte after it for the length ends parsing.
            if (pos + numTagBytes >= data.length) {
                break;
            }


            //## LONG FORM LENGTH: THE LOW BITS GIVE THE NUMBER OF LENGTH BYTES THAT FOLLOW
            if ((data[pos + numTagBytes] & 0x80) == 0x80) {
                // Example: 82 01 00 means two length bytes follow, giving len 256 and numlenbytes
                // 3.
                int lenFieldBytes = data[pos+numTagBytes] & 0x7F;
                lenFieldBytes = lenFieldBytes & 0xFF;
                len = 0;

                // More than four length bytes cannot fit an int, and parsing also ends when the
                // length bytes themselves run past the end of the data.
                if (lenFieldBytes > 4 || pos + numTagBytes + lenFieldBytes >= data.length) {
                    break;
                }

                for (int i = 1; i <= lenFieldBytes; i++) {
                    len = (len << 8) + ByteUtils.toUnsignedInt(data[pos+numTagBytes+i]);
                    numlenbytes++;
                }
            } else {
                len = data[pos+numTagBytes] & 0x7F;
                len = len & 0xFF;
            }
            int valuepos = pos+numTagBytes + numlenbytes;

            // Four length bytes can shift into a negative int, hence the len < 0 test; a value
            // longer than the bytes left also ends parsing instead of copying past the end.
            if (len < 0 || len > data.length - valuepos) {
                break;
            }

            TlvNode thisdat = new TlvNode(tag, type, numTagBytes, len, numlenbytes);
            // A constructed node keeps its raw value bytes and also gets children parsed from a
            // copy of them, so bad bytes inside it only cut its child list short.
            if (thisdat.isConstructed()) {
                byte[] val = new byte[thisdat.getLength()];
                System.arraycopy(data, valuepos, val, 0, thisdat.getLength());
                thisdat.setValue(val);
                thisdat.children = parseTlvSlice(data, valuepos, thisdat.getLength());
                pos = valuepos + thisdat.getValueLength();
            } else {
                byte[] val = new byte[thisdat.getLength()];
                System.arraycopy(data, valuepos, val, 0, thisdat.getLength());
                thisdat.setValue(val);
                pos = valuepos + thisdat.getLength();
            }
            dat.add(thisdat);
        }

        return dat;
    }

    /**
     * The length is clamped to the bytes left after startpos.
     */
    private static List<TlvNode> parseTlvSlice(byte data[], int startpos, int length) {

        byte[] b = new byte[data.length - startpos < length ? data.length - startpos : length];

        System.arraycopy(data, startpos, b, 0, b.length);

        return parseTlv(b);
    }

    /**
     * A null node encodes to null.
     */
    public static byte[] encodeTlv(TlvNode data) {
        if (data == null)
            return null;


        if (data.isConstructed()) {
            // A constructed node is rebuilt from its children when it has any, or when its own
            // value is null or empty; only a constructed node with value bytes and no children is
            // written from those bytes.
            if (data.getValue() == null || data.getValue().length == 0 || (data.getChildren() != null && data.getChildren().size() > 0)) {
                return encodeTlvWithTag(data.getTag().type, encodeTlvList(data.getChildren()));
            } else {
                return encodeTlvWithTag(data.getTag().type, data.getValue());
            }
        } else {
            return encodeTlvWithTag(data.getTag().type, data.getValue());
        }

    }

    private static byte[] encodeTlvList(List<TlvNode> data) {

        List<Byte> lst = new ArrayList<Byte>();

        // Each element is encoded with the same choice as in encodeTlv, in list order, so the
        // output keeps the children in order.
        for (TlvNode elem : data) {
            byte[] tmp;
            if (elem.isConstructed()) {
                if (elem.getValue() == null || elem.getValue().length == 0 || (elem.getChildren() != null && elem.getChildren().size() > 0)) {
                    tmp = encodeTlvWithTag(elem.getTag().type, encodeTlvList(elem.getChildren()));
                } else {
                    tmp = encodeTlvWithTag(elem.getTag().type, elem.getValue());
                }
            } else {
                tmp = encodeTlvWithTag(elem.getTag().type, elem.getValue());
            }

            // An element whose tag type or value is null encodes to null and is left out, so the
            // rest of the list still encodes.
            if (tmp == null)
                continue;

            for (byte b : tmp) {
                lst.add(b);
            }
        }


        // The boxed bytes are copied into a plain array, and an empty list gives an empty array.
        int size = lst.size();
        byte[] bytes = new byte[size];

        for (int i = 0; i < size; i++) {
            bytes[i] = lst.get(i);
        }

        return bytes;
    }

    /**
     * Returns null if either argument is null; an empty data array still yields the tag bytes plus
     * a single 00 length byte.
     */
    public static byte[] encodeTlvWithTag(TlvTagType tag, byte[] data) {
        if (tag == null || data == null)
            return null;


        List<Byte> lst = new ArrayList<Byte>();

        //##### HANDLE TAG
        {
            byte b;
            // Leading zero bytes of the tag value are dropped, and every byte after the first
            // non-zero one is kept: 0x5A writes 5A, 0x9F02 writes 9F 02 and 0x9F0002 writes 9F 00
            // 02.
            b = (byte)((tag.getValue() >> 24) & 0xFF);
            if (b != 0x0 || lst.size() != 0)
                lst.add(b);
            b = (byte)((tag.getValue() >> 16) & 0xFF);
            if (b != 0x0 || lst.size() != 0)
                lst.add(b);
            b = (byte)((tag.getValue() >> 8) & 0xFF);
            if (b != 0x0 || lst.size() != 0)
                lst.add(b);
            b = (byte)((tag.getValue() >> 0) & 0xFF);
            if (b != 0x0 || lst.size() != 0)
                lst.add(b);
        }


        //##### HANDLE LENGTH
        {
            int length = data.length;
            // Under 128 bytes the length takes one byte. Otherwise the number of length bytes is
            // the number of bytes the length needs: 200 encodes as 81 C8, and 300 as 82 01 2C.
            int numLengthBytes = length < 128 ? 0 : (39 - Integer.numberOfLeadingZeros(length)) / 8;
            if (numLengthBytes > 0) {

                // The first length byte has its high bit set and holds the count of length bytes
                // that follow, and those bytes are written most significant first.
                lst.add((byte) (128 + numLengthBytes));

                for (int i = numLengthBytes; i > 0; i--) {
                    lst.add((byte) ((length >> (((i - 1) * 8)) & 0XFF)));
                }
            } else {
                lst.add((byte) (length & 0xFF));
            }
        }


        //##### COMBINE TAG, LENGTH, AND DATA INTO A BYTE ARRAY AND RETURN
        {
            // The output is the tag bytes, then the length bytes, then the data copied unchanged.
            byte[] bytes = new byte[lst.size() + data.length];
            for (int i = 0; i < lst.size(); i++) {
                bytes[i] = lst.get(i);
            }

            System.arraycopy(data, 0, bytes, lst.size(), data.length);

            return bytes;
        }
    }

}
