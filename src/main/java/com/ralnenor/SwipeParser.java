package com.ralnenor;

import java.util.HashMap;

/**
 * Reads the A100 reader's frames: its KSN, or a swiped card's data.
 */
final class SwipeParser {

    /**
     * Frame formats and commands. A card frame's first data byte is a format id between
     * FORMAT_ID_6 and FORMAT_ID_52.
     */
    enum Format {
        COMMAND_GET_KSN(0, 1),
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
     * @return the frame's data bytes, or null if the frame cannot be read
     */
    static byte[] demodulate(byte[] frame) {
        return null;
    }

    /**
     * Puts maskedPAN, expiryDate (YYMM), encTracks, ksn and cardHolderName into the map.
     */
    static void parseCardData(byte[] data, HashMap<String, String> cardData) {
    }

    static boolean verifyCardData(byte[] data, HashMap<String, String> cardData) {
        return false;
    }

    /**
     * @return the KSN, or "" if the frame holds none
     */
    static String extractKsn(byte[] data) {
        return "";
    }

    /**
     * @param data the frame data, or null
     */
    static CardReader.CardReaderError errorFor(byte[] data) {
        return CardReader.CardReaderError.DECODE_UNKNOWN_ERROR;
    }

    /**
     * @param data the frame data, or null
     */
    static boolean isEmptyFrame(byte[] data) {
        return data == null || data.length == 0;
    }
}
