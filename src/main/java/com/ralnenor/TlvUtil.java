package com.ralnenor;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 * BER-TLV over hex strings, as the A200 reader exchanges it.
 */
final class TlvUtil {

    /**
     * Friendly names given to tags besides their hex key. Hex keys are upper case, friendly ones
     * hold lower-case letters, which is how readers of the table tell the two apart. The EMV tags
     * keep their meaning (the service code drops its leading pad digit: "0201" gives "201", and a
     * PAN of odd length its trailing F pad: "371449FFFFF8431F" gives "371449FFFFF8431"); the
     * C1-C8 tags are the A200 reader's own, and the CAPK tags are those loadCapk sends, with
     * DF824C for the location.
     */
    private static final String[][] NAMES = {{"5A", "maskedPAN"}, {"5F24", "expiryDate"},
            {"5F30", "serviceCode"}, {"C1", "encTrack1"}, {"C2", "encTrack2"}, {"C3", "ksn"},
            {"C4", "pinKsn"}, {"C5", "trackKsn"}, {"C6", "emvKsn"}, {"C7", "firmwareVersion"},
            {"C8", "serialNumber"}, {"DF824C", "location"}, {"9F06", "rid"}, {"9F22", "index"},
            {"DF824A", "modulus"}, {"DF824B", "exponent"}, {"50", "label"}};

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
        parse(even(hexTlv), table, null);
        return name(table);
    }

    /**
     * One table per constructed element at the top level, as parseTlv makes them; a list of
     * applications or CAPKs comes as one template each.
     */
    static List<Hashtable<String, String>> parseTlvList(String hexTlv) {
        List<Hashtable<String, String>> entries = new ArrayList<Hashtable<String, String>>();
        parse(even(hexTlv), new Hashtable<String, String>(), entries);
        return entries;
    }

    private static String even(String hexTlv) {
        String hex = hexTlv == null ? "" : hexTlv.replace(" ", "").toUpperCase(Locale.US);
        return hex.length() % 2 == 0 ? hex : hex.substring(0, hex.length() - 1);
    }

    private static Hashtable<String, String> name(Hashtable<String, String> table) {
        for (String[] name : NAMES) {
            String value = table.get(name[0]);
            if (value != null) {
                table.put(name[1], name[0].equals("5F30") ? value.substring(1)
                        : name[0].equals("5A") ? value.replaceFirst("F$", "") : value);
            }
        }
        return table;
    }

    private static void parse(String hex, Hashtable<String, String> table, List<Hashtable<String, String>> entries) {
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
                if ((first & 0x20) != 0 && entries != null) {
                    Hashtable<String, String> entry = new Hashtable<String, String>();
                    parse(value, entry, null);
                    entries.add(name(entry));
                } else if ((first & 0x20) != 0) {
                    parse(value, table, null);
                }
                pos = valueEnd;
            }
        } catch (RuntimeException e) {
            // A truncated or non-hex element ends the parse.
        }
    }
}
