/*
 * Defines an error value that pairs a message with an integer code, plus a catalogue of shared
 * constant instances that the SDK passes to failure callbacks. Codes are grouped by range: 1200s
 * for setup and device problems, 1250s for Bluetooth, 1300s for transactions, 1400s for the reader
 * and 1500s for declines and connectivity, with 500 and 520 for server and unknown failures. The
 * class does not override equals, so a constant matches only itself by reference; a new instance
 * built with the same code is a different object and must be compared through getCode.
 */
package com.ralnenor.models;

import java.util.Locale;

/**
 * A CardFlightError object represents an error from CardFlight.
 * This includes if a transaction does not process correctly for some deivce issue, or if the card is declined anywhere along the transaction path.
 */
public class CardFlightError {

    /**
     * General fallback at the base of the 1200 block; the more specific setup and device errors
     * follow it.
     */
    public final static CardFlightError CARDFLIGHT_GENERAL_ERROR = new CardFlightError("CardFlight Error", 1200);

    public final static CardFlightError ACCOUNT_TOKEN_NOT_SET = new CardFlightError("Account Token not set", 1201);
    public final static CardFlightError API_KEY_NOT_SET = new CardFlightError("Api Key not set", 1202);
    public final static CardFlightError CARD_NUMBER_NOT_VALID = new CardFlightError("Card Number invalid", 1203);
    public final static CardFlightError DEVICE_NOT_SUPPORTED = new CardFlightError("Device not supported", 1204);
    public final static CardFlightError DEVICE_TIMEOUT = new CardFlightError("Reader connection timeout", 1205);
    public final static CardFlightError CHARGE_TOKEN_MISSING = new CardFlightError("Charge token missing", 1206);

    /**
     * Bluetooth errors form a sub-range that starts at 1250, inside the 1200 block.
     */
    public final static CardFlightError BLUETOOTH_NOT_ENABLED = new CardFlightError("Bluetooth not enabled", 1250);
    public final static CardFlightError BLUETOOTH_READER_CONNECTION_FAILED = new CardFlightError("Bluetooth Reader failed to connect", 1251);
    public final static CardFlightError BLUETOOTH_READER_NOT_FOUND = new CardFlightError("Bluetooth Reader not found", 1252);

    public final static CardFlightError TRANSACTION_ERROR  = new CardFlightError("Transaction Error", 1300);
    public final static CardFlightError TRANSACTION_AMOUNT_CANNOT_BE_ZERO = new CardFlightError("Transaction Amount cannot be zero", 1301);
    public final static CardFlightError CHARGE_NOT_REFUNDED = new CardFlightError("Charge not refunded", 1302);
    public final static CardFlightError CHARGE_NOT_CAPTURED = new CardFlightError("Charge not captured", 1303);
    public final static CardFlightError CHARGE_NOT_VOIDED = new CardFlightError("Charge not voided", 1304);
    public final static CardFlightError CURRENCY_NOT_SUPPORTED = new CardFlightError("Currency not supported", 1305);
    public final static CardFlightError TOKENIZATION_NOT_SUPPORTED = new CardFlightError("Tokenization not supported for this card", 1306);

    public final static CardFlightError READER_ERROR = new CardFlightError("Reader error", 1400);
	public final static CardFlightError READER_BUSY = new CardFlightError("Reader busy", 1401);
    public final static CardFlightError EMV_READER_NOT_CONNECTED = new CardFlightError("EMV Reader not connected", 1402);
    public final static CardFlightError CRC_ERROR = new CardFlightError("CRC error", 1403);
    public final static CardFlightError SWIPE_ERROR = new CardFlightError("Swipe error", 1404);
    public final static CardFlightError SWIPE_TIMEOUT = new CardFlightError("Swipe timeout", 1405);
    public final static CardFlightError SWIPE_INVALID = new CardFlightError("Swipe invalid", 1406);
    public final static CardFlightError AMOUNT_NOT_INCLUDED = new CardFlightError("Amount not included", 1407);
    public final static CardFlightError UNENCRYPTED_READER = new CardFlightError("Unencrypted reader", 1408);
    public final static CardFlightError UNABLE_TO_READ_VALID_CREDIT_CARD_DATA = new CardFlightError("Unable to read valid credit card data", 1409);
    public final static CardFlightError DIP_NOT_SUPPORTED = new CardFlightError("Dip not supported", 1410);
    public final static CardFlightError READER_DISCONNECTED = new CardFlightError("Reader disconnected", 1411);
    public final static CardFlightError READER_COMMUNICATION_ERROR = new CardFlightError("Reader communication error", 1412);

    /**
     * These two use 500 and 520 instead of the 1200 to 1599 scheme, so a test on that range would
     * not match them.
     */
    public final static CardFlightError UNKNOWN_ERROR = new CardFlightError("Unknown error", 520);
    public final static CardFlightError BAD_RESPONSE_FROM_SERVER = new CardFlightError("Bad response from server", 500);

    /**
     * 1500 covers a decline, while 1501 and 1502 cover network trouble; chargeVaultId reports
     * NO_INTERNET_CONNECTION when the device is offline, before any request is sent.
     */
    public final static CardFlightError DECLINED = new CardFlightError("Declined", 1500);
	public final static CardFlightError COMMUNCATION_ERROR = new CardFlightError("Communication error", 1501);
	public final static CardFlightError NO_INTERNET_CONNECTION = new CardFlightError("No Internet connection", 1502);

    /**
     * Set only by the constructor and never changed afterward, because there are no setters, so a
     * shared constant keeps its values.
     */
    private String message;
    private int code;

    /**
     * Custom CardFlightError constructor.
     * In general, this can be ignored, or used for providing errors to handlers outside the normal operation of the
     * CardFlight SDK.
     */
    public CardFlightError(String message, int code) {
        // Neither argument is checked: a null message or any int code is stored as given, and a
        // null message prints as "null" in toString.
        this.message = message;
        this.code = code;
    }

    /**
     * @return an integer code for the error
     */
    public int getCode() {
        return this.code;
    }

    /**
     * @return string representation as returned by API for the error
     */
    public String getMessage() {
        return this.message;
    }

     /**
     * @return formatted string in the format "MESSAGE (CODE)"
     */
    @Override
    public String toString() {
        // Locale.US keeps the output the same on any device locale; for example, CHARGE_NOT_VOIDED
        // prints as "Charge not voided (1304)".
        return String.format(Locale.US, "%s (%s)", this.message, this.code);
    }


}
