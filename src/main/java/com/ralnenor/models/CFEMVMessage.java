/*
 * Fixed EMV prompts and statuses, each pairing a display message with a numeric code.
 */
package com.ralnenor.models;

public enum CFEMVMessage {
    AMOUNT_OK("Amount ok"),
    APPLICATION_BLOCKED("Application blocked"),
    APPROVED("Approved"),
    CALL_BANK("Call issuer"),
    CAPK_FAIL("CAPK failure"),
    CARD_BLOCKED("Card blocked"),
    CARD_ERROR("Card error"),
    CARD_NOT_SUPPORTED("Card not supported"),
    CLEAR_DISPLAY(""),
    COMMUNICATIONS_ERROR("Communications error"),
    CONDITIONS_NOT_SATISFIED("Conditions not satisfied"),
    DECLINED("Declined"),
    DEVICE_ERROR("Device error"),
    DIP_OR_SWIPE("Dip or swipe card"),
    ENTER_AMOUNT("Enter transaction amount"),
    ENTER_PIN("Enter PIN"),
    ICC_CARD_REMOVED("Card removed"),
    INCORRECT_PIN("Incorrect PIN entered"),
    INSERT_CARD("Dip card"),
    INVALID_ICC_DATA("Invalid chip data"),
    MISSING_DATA("Missing chip data"),
    NO_EMV_APP("No compatible EMV app found"),
    NOT_ACCEPTED("Not accepted"),
    NOT_ICC("Not a chip card"),
    ONLINE_REQUIRED("Online processing required"),
    PIN_OK("PIN accepted"),
    PLEASE_WAIT("Please wait"),
    PRESENT_ONLY_ONE_CARD("Present one card only"),
    PROCESSING("Processing"),
    PROCESSING_ERROR("Error processing transaction"),
    REMOVE_CARD("Remove card"),
    SET_AMOUNT_CANCEL_OR_TIMEOUT("Set amount cancelled"),
    TAP_DIP_OR_SWIPE("Tap, Dip, or Swipe Card"),
    TERMINATED("Transaction terminated"),
    TRANSACTION_CANCELLED("Transaction cancelled"),
    TRY_AGAIN("Try again"),
    TRY_DIP_AGAIN("Remove card and dip again"),
    TRY_SWIPE_AGAIN("Swipe card again"),
    TRY_TAP_AGAIN("Tap card again"),
    UNKNOWN("Unknown error occurred"),
    USE_CHIP_READER("Dip card"),
    USE_MAG_READER("Swipe card"),
    WELCOME("Welcome"),
    NO_MICROPHONE_PERMISSION("Need access to audio input"),
    UPDATING("Reader updating...");

    /**
     * The code is the declaration position, so inserting or reordering constants renumbers every
     * later one; AMOUNT_OK is 0 and APPROVED is 2.
     */
    private final int code = this.ordinal();
    private final String message;

    /**
     * Every constant must supply a message; the code needs none because it comes from ordinal().
     */
    CFEMVMessage(String message) {
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() { return message; }

    @Override
    public String toString() {
        // Prints code and message together; APPROVED gives "2: Approved".
        return code + ": " + message;
    }
}
