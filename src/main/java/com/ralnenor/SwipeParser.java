package com.ralnenor;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

/**
 * Reads the A100 reader's frames: its KSN, or a swiped card's data.
 * <p>
 * A frame (see SwipeDecoder for the bit coding) is a format id, a length, the payload and a check
 * byte. demodulate checks it and keeps the format id and the payload. The payloads:
 * <ul>
 * <li>COMMAND_GET_KSN, the reply to that command: the 10-byte KSN.</li>
 * <li>FORMAT_ID_6 to FORMAT_ID_52, a swiped card: four fields in turn, each a length byte and its
 * bytes: maskedPAN (ASCII digits, '*' for the hidden ones), expiryDate (ASCII YYMM),
 * cardHolderName (ASCII, may be empty) and encTracks (the encrypted tracks, whole 8-byte blocks).
 * The reader answers an enabled swipe that ends with no card with a card frame with no payload.</li>
 * </ul>
 * The commands the phone sends are frames with no payload, under the COMMAND_ ids.
 */
final class SwipeParser {
    private static final String[] CARD_FIELDS = {"maskedPAN", "expiryDate", "cardHolderName", "encTracks"};

    /**
     * Frame formats and commands. A card frame's first data byte is a format id between
     * FORMAT_ID_6 and FORMAT_ID_52.
     */
    enum Format {
        COMMAND_GET_KSN(0x4B, 1),
        COMMAND_ENABLE_SWIPE(0x53, 0),
        FORMAT_ID_6(6, 0),
        FORMAT_ID_52(52, 0);

        private final int id;
        private final int timeoutSeconds;

        Format(int id, int timeoutSeconds) {
            this.id = id;
            this.timeoutSeconds = timeoutSeconds;
        }

        int id() {
            return id;
        }

        /**
         * The time in seconds the reader takes to answer.
         */
        int timeoutSeconds() {
            return timeoutSeconds;
        }
    }

    /**
     * @return the frame's format id followed by its payload, or null if the length or the check
     * byte does not match
     */
    static byte[] demodulate(byte[] frame) {
        if (frame == null || frame.length < 3 || (frame[1] & 0xFF) != frame.length - 3) {
            return null;
        }
        byte check = 0;
        for (int i = 0; i < frame.length - 1; i++) {
            check ^= frame[i];
        }
        if (check != frame[frame.length - 1]) {
            return null;
        }
        byte[] data = new byte[frame.length - 2];
        data[0] = frame[0];
        System.arraycopy(frame, 2, data, 1, data.length - 1);
        return data;
    }

    /**
     * Puts maskedPAN, expiryDate (YYMM), cardHolderName and encTracks (hex) into the map, as far
     * as the fields are whole. CardReader adds the ksn.
     */
    static void parseCardData(byte[] data, HashMap<String, String> cardData) {
        int pos = 1;
        for (int field = 0; field < CARD_FIELDS.length && pos < data.length; field++) {
            int length = data[pos++] & 0xFF;
            if (pos + length > data.length) {
                return;
            }
            cardData.put(CARD_FIELDS[field], field < 3
                    ? new String(data, pos, length, StandardCharsets.US_ASCII) : toHex(data, pos, length));
            pos += length;
        }
    }

    /**
     * @return true for a card frame whose PAN shows its first six and last four digits, whose
     * expiry is a YYMM date, and whose tracks are whole cipher blocks
     */
    static boolean verifyCardData(byte[] data, HashMap<String, String> cardData) {
        String pan = cardData.get("maskedPAN");
        String expiry = cardData.get("expiryDate");
        String tracks = cardData.get("encTracks");
        return data[0] >= Format.FORMAT_ID_6.id() && data[0] <= Format.FORMAT_ID_52.id()
                && pan != null && pan.matches("\\d{6}[\\d*]{2,9}\\d{4}")
                && expiry != null && expiry.matches("\\d\\d(0[1-9]|1[0-2])")
                && tracks != null && !tracks.isEmpty() && tracks.length() % 16 == 0;
    }

    /**
     * @return the KSN in upper-case hex, or "" if the frame holds none
     */
    static String extractKsn(byte[] data) {
        return data.length == 11 && data[0] == Format.COMMAND_GET_KSN.id() ? toHex(data, 1, 10) : "";
    }

    /**
     * @param data the frame data, or null
     * @return DECODE_SWIPE_FAIL for a frame that could not be read, else DECODE_UNKNOWN_ERROR
     */
    static CardReader.CardReaderError errorFor(byte[] data) {
        return data == null ? CardReader.CardReaderError.DECODE_SWIPE_FAIL : CardReader.CardReaderError.DECODE_UNKNOWN_ERROR;
    }

    /**
     * @param data the frame data, or null
     * @return true for a frame read whole with no payload
     */
    static boolean isEmptyFrame(byte[] data) {
        return data != null && data.length == 1;
    }

    private static String toHex(byte[] data, int offset, int length) {
        return ByteUtils.bytesToHex(Arrays.copyOfRange(data, offset, offset + length)).toUpperCase(Locale.US);
    }
}
