package com.ralnenor;

import java.util.Hashtable;
import java.util.Locale;

/**
 * BER-TLV over hex strings, as the A200 reader exchanges it.
 */
final class TlvUtil {

    /**
     * Friendly names given to tags besides their hex key. Hex keys are upper case, friendly ones
     * hold lower-case letters, which is how readers of the table tell the two apart.
     */
    private static final String[][] NAMES = {{"5A", "maskedPAN"}};

    /**
     * BER length of byteCount as hex: under 128 one byte ("7F"), then 81 or 82 and the length
     * ("8180", "820100").
     */
    static String encodeLength(int byteCount) {
        if (byteCount < 0x80) {
            return String.format(Locale.US, "%02X", byteCount);
        }
        if (byteCount <= 0xFF) {
            return String.format(Locale.US, "81%02X", byteCount);
        }
        return String.format(Locale.US, "82%04X", byteCount & 0xFFFF);
    }

    /**
     * Each tag's value as hex, keyed by the tag in upper-case hex; the tags inside a constructed
     * tag are entered too. Parsing stops at the first malformed element and keeps what came
     * before it.
     */
    static Hashtable<String, String> parseTlv(String hexTlv) {
        Hashtable<String, String> table = new Hashtable<String, String>();
        if (hexTlv != null) {
            String hex = hexTlv.replace(" ", "").toUpperCase(Locale.US);
            parse(hex.length() % 2 == 0 ? hex : hex.substring(0, hex.length() - 1), table);
            for (String[] name : NAMES) {
                if (table.containsKey(name[0])) {
                    table.put(name[1], table.get(name[0]));
                }
            }
        }
        return table;
    }

    private static void parse(String hex, Hashtable<String, String> table) {
        int pos = 0;
        try {
            while (pos + 4 <= hex.length()) {
                int first = Integer.parseInt(hex.substring(pos, pos + 2), 16);
                int tagEnd = pos + 2;
                if ((first & 0x1F) == 0x1F) {
                    // Subsequent tag bytes follow while bit 8 is set.
                    while ((Integer.parseInt(hex.substring(tagEnd, tagEnd + 2), 16) & 0x80) != 0) {
                        tagEnd += 2;
                    }
                    tagEnd += 2;
                }
                String tag = hex.substring(pos, tagEnd);
                int len = Integer.parseInt(hex.substring(tagEnd, tagEnd + 2), 16);
                int valueStart = tagEnd + 2;
                if (len > 0x80) {
                    int n = len & 0x7F;
                    len = Integer.parseInt(hex.substring(valueStart, valueStart + 2 * n), 16);
                    valueStart += 2 * n;
                }
                int valueEnd = valueStart + 2 * len;
                if (valueEnd > hex.length()) {
                    return;
                }
                String value = hex.substring(valueStart, valueEnd);
                table.put(tag, value);
                if ((first & 0x20) != 0) {
                    parse(value, table);
                }
                pos = valueEnd;
            }
        } catch (RuntimeException e) {
            // A truncated or non-hex element ends the parse.
        }
    }
}
