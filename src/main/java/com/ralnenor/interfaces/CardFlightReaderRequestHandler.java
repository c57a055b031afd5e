package com.ralnenor.interfaces;

/**
 * The key index arrives as a String, not a number.
 */
public interface CardFlightReaderRequestHandler {
    /**
     * Invoked with the result of a reader request.
     *
     * @param keyIndex Index used to look up the Key for this device
     */
    void onRequestResult(String keyIndex);
}
