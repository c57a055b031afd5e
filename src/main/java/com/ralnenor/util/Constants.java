package com.ralnenor.util;

import android.os.Build;

/**
 * Constants that will be used throughout the library.
 */
public class Constants {

    /** The request key for the amount of a transaction. */
    public final static String REQUEST_KEY_AMOUNT = "amount";

    /** The request key for any meta data associated with the transaction. */
    public final static String REQUEST_KEY_META_DATA = "metadata";

    /** The request key for an optional callback url for transaction completion. */
    public final static String REQUEST_KEY_CALLBACK_URL = "callback_url";

    public final static String LAST_FOUR = "last_4";

    public final static String FIRST_SIX = "first_6";

    public final static String CARD_TYPE = "card_type";

    /**
     * Constants for the CardFlight API
     */
    public final static String API_EXTENSION = "/api/v2";

    /**
     * Null until set at run time. Unlike the keys above, it is not final.
     */
    public static String CUSTOM_API_URL = null;

    public static String CUSTOM_API_CALLBACK_URL = null;

    /**
     * Built once when the class loads, from the device's release, manufacturer and model.
     */
    public final static String USER_AGENT = "Android/" + Build.VERSION.RELEASE + " (" + Build.MANUFACTURER + "/" + Build.MODEL + ") CardFlight/3.6.1-1707191457";
}
