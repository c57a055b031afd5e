package com.ralnenor.util;

import android.util.Log;

import com.ralnenor.interfaces.LoggingHandler;
import com.ralnenor.models.Card;
import com.ralnenor.models.CardFlight;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Handles verbose, info and debug logging. Implement LoggingHandler if you wish to capture
 * logging messages and do something with them besides log to Android's VM.
 */
public class Logging {

    /**
     * Only one handler is kept. Null stops forwarding.
     */
    private static LoggingHandler listener = null;

    /**
     * Sets the LoggingHandler that receives the verbose and info log messages.
     */
    public static void setLoggingHandler(LoggingHandler handler) {
        listener = handler;
    }

    /**
     * Tagging and masking happen only with debugLogging. The handler receives the message even
     * when isLogging is off.
     */
    public static void logVerbose(String msg) {
        if (CardFlight.debugLogging) {
            msg = String.format("%s %s", callerTag(), maskCardNumbers(msg));
        }
        if (CardFlight.isLogging) {
            Log.v("CardFlight", msg);
        }
        if (listener != null) {
            listener.Log("CardFlight:  " + msg);
        }
    }

    public static void logInfo(String msg) {
        if (CardFlight.debugLogging) {
            msg = String.format("%s %s", callerTag(), maskCardNumbers(msg));
        }
        if (CardFlight.isLogging) {
            Log.i("CardFlight", msg);
        }
        if (listener != null) {
            listener.info("CardFlight:  " + msg);
        }
    }

    /**
     * Goes only to logcat and never to the handler. Both flags must be on.
     */
    public static void logDebug(String msg) {
        if (CardFlight.isLogging && CardFlight.debugLogging) {
            msg = maskCardNumbers(msg);
            Log.d("CardFlightDebug", String.format("%s %s", callerTag(), maskCardNumbers(msg)));
        }
    }

    /**
     * Matches 14 to 16 digits starting with 2 to 5, keeping the first six and the last four
     * digits. The middle always becomes six stars, so 4111111111111111 becomes 411111******1111.
     * Each match is Luhn-checked, and only the matches that pass are masked.
     */
    private static String maskCardNumbers(String msg) {
        final Pattern FIND_CARD_NUMS = Pattern.compile("\\b([2-5]{1}\\d{5})\\d{4,6}(\\d{4})\\b");
        Matcher matcher = FIND_CARD_NUMS.matcher(msg);
        while (matcher.find()) {
            String ccNum = matcher.group();
            if (Card.isValidLuhn(ccNum)) {
                msg = msg.replace(ccNum, matcher.group(1) + "******" + matcher.group(2));
            }
        }
        return msg;
    }

    private static String callerTag() {
        // Frame 0 is this method, frame 1 is the logX method, and frame 2 is its caller. Calling
        // this from any other depth tags the wrong method.
        StackTraceElement caller = new Exception().getStackTrace()[2];
        String className = caller.getClassName();
        int lastTokenIndex = className.lastIndexOf(".") + 1;
        int innerClassIdx = className.lastIndexOf("$");
        String shortClassName = className.substring(lastTokenIndex);
        // An inner class suffix is dropped, so "a.b.Reader$1" is tagged as Reader.
        if (innerClassIdx > lastTokenIndex) {
            shortClassName = className.substring(lastTokenIndex, innerClassIdx);
        }
        return String.format(Locale.US, "[%s.%s]", shortClassName, caller.getMethodName());
    }
}
