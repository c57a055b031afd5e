package com.ralnenor;

import com.ralnenor.CardReaderSdk.CardWaitEvent;
import com.ralnenor.CardReaderSdk.CheckAction;
import com.ralnenor.CardReaderSdk.EncryptionKeySource;
import com.ralnenor.CardReaderSdk.EncryptionMethod;
import com.ralnenor.CardReaderSdk.EncryptionPaddingMethod;
import com.ralnenor.CardReaderSdk.KeyUsage;
import com.ralnenor.CardReaderSdk.TransactionType;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;

/**
 * Conversions and checks of the A200 engine's inputs.
 */
final class ValueConverter {

    /**
     * Decimal places by ISO 4217 numeric code, padded to four digits as setAmount
     * pads it ("840" is looked up as "0840").
     */
    static final Hashtable<String, Integer> decimalPlaces = new Hashtable<String, Integer>();

    static {
        String[] codes = {"0036:2", "0124:2", "0156:2", "0344:2", "0356:2", "0392:0", "0410:0",
                "0484:2", "0554:2", "0578:2", "0643:2", "0702:2", "0752:2", "0756:2", "0826:2",
                "0840:2", "0901:2", "0978:2", "0986:2", "0048:3", "0414:3", "0512:3"};
        for (String code : codes) {
            decimalPlaces.put(code.substring(0, 4), Integer.valueOf(code.substring(5)));
        }
    }

    static Object convertEncryptionMethod(EncryptionMethod method) {
        return method.name();
    }

    static Object convertKeySource(EncryptionKeySource source) {
        return source.name();
    }

    static Object convertPaddingMethod(EncryptionPaddingMethod method) {
        return method.name();
    }

    static Object convertKeyUsage(KeyUsage usage) {
        return usage.name();
    }

    /** Null for null. */
    static EmvDevice.CheckMode convertCheckMode(CardWaitEvent event) {
        return event == null ? null : EmvDevice.CheckMode.valueOf(event.name());
    }

    /** Null for null, which callers report as INPUT_INVALID. */
    static EmvDevice.TransactionTypeValue convertTransactionType(TransactionType type) {
        return type == null ? null : EmvDevice.TransactionTypeValue.valueOf(type.name());
    }

    static EmvDevice.EmvOption convertEmvOption(CheckAction action) {
        return action == null ? null : EmvDevice.EmvOption.valueOf(action.name());
    }

    /**
     * The entry's fields in the order loadCapk sends them, comma separated.
     */
    static String capkToString(CapkEntry capk) {
        return capk.location + "," + capk.rid + "," + capk.keyIndex + "," + capk.modulus + ","
                + capk.exponent + "," + capk.hashValue + "," + capk.expiry + ","
                + capk.hashAlgorithm + "," + capk.checksum;
    }

    /**
     * Every field that loadCapk sends must be non-empty hex.
     */
    static boolean isValidCapk(CapkEntry capk) {
        return capk != null && isHex(capk.modulus) && isHex(capk.exponent) && isHex(capk.keyIndex)
                && isHex(capk.hashValue) && isHex(capk.expiry) && isHex(capk.hashAlgorithm)
                && isHex(capk.checksum);
    }

    /**
     * SHA-1, in upper-case hex, over the bytes of modulus, exponent, key index, hash, expiry and
     * hash algorithm, each odd-length value padded with a leading 0 as loadCapk sends it.
     */
    static String capkChecksum(CapkEntry capk) {
        String data = even(capk.modulus) + even(capk.exponent) + even(capk.keyIndex)
                + even(capk.hashValue) + even(capk.expiry) + even(capk.hashAlgorithm);
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(FrameCodec.hexToBytes(data));
            return FrameCodec.bytesToHex(digest);
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    static boolean isValidLocation(String location) {
        return isHex(location);
    }

    /**
     * The table must name a valid location that fits a one-byte BER length.
     */
    static boolean isValidLocationTable(Hashtable<String, String> table) {
        String location = table.get("location");
        return isValidLocation(location) && (location.length() + 1) / 2 <= 0xFF;
    }

    private static boolean isHex(String value) {
        return value != null && value.length() > 0 && value.matches("[0-9A-Fa-f]+");
    }

    private static String even(String value) {
        return value.length() % 2 != 0 ? "0" + value : value;
    }
}
