/*
 * Checks CardFlight's static logging handler and its token checks under Robolectric, with no
 * server. The first test routes lines from Logging and SdkLogger to a handler and expects valid
 * card numbers masked to first 6 and last 4, while numbers that fail the card check stay in clear.
 * The second checks ValidateApiAccess against missing, empty and placeholder tokens.
 */
package com.ralnenor.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

import com.ralnenor.SdkLogger;
import com.ralnenor.interfaces.LoggingHandler;
import com.ralnenor.util.Logging;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CardFlightTest {

    @After
    public void clearHandler() {
        // The handler is static state, so clearing it keeps later tests from writing into this
        // test's list.
        CardFlight.setLoggingHandler(null);
    }

    @Test
    public void handlerGetsLinesWithCardNumbersMasked() {
        final List<String> lines = new ArrayList<>();
        // Each level tags its lines with a letter so the assertions can tell which method was
        // called.
        CardFlight.setLoggingHandler(new LoggingHandler() {
            public void Log(String message) {
                lines.add("v " + message);
            }

            public void debug(String message) {
                lines.add("d " + message);
            }

            public void info(String message) {
                lines.add("i " + message);
            }
        });
        CardFlight.getInstance();
        CardFlight.setIsLoggingDebug(true);

        Logging.logVerbose("swiped 4111111111111111");
        SdkLogger.log(Log.INFO, "reader read 5555555555554444");
        // Differs from the first number only in its last digit, which breaks the check digit, so
        // it is not masked.
        Logging.logVerbose("not a card 4111111111111112");
        // Masking is per number: within one line only the valid number is hidden.
        Logging.logVerbose("order 4111111111111112 paid by 4111111111111111");

        assertEquals(4, lines.size());
        // Expected form: "v CardFlight:" then the message, with 6 stars for the 6 hidden middle
        // digits of a 16-digit number.
        assertTrue(lines.get(0), lines.get(0).startsWith("v CardFlight:") && lines.get(0).endsWith(" swiped 411111******1111"));
        assertTrue(lines.get(1), lines.get(1).startsWith("i CardFlight:") && lines.get(1).endsWith(" reader read 555555******4444"));
        assertTrue(lines.get(2), lines.get(2).endsWith(" not a card 4111111111111112"));
        assertTrue(lines.get(3), lines.get(3).endsWith(" order 4111111111111112 paid by 411111******1111"));
    }

    @Test
    public void validateApiAccessReportsMissingTokens() {
        Context context = RuntimeEnvironment.getApplication();
        // Offline, so setting the tokens sends no request.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        CardFlight cardFlight = CardFlight.getInstance();

        // A placeholder counts as unset: "YOUR_API_TOKEN" gives API_KEY_NOT_SET, as null does.
        cardFlight.setApiTokenAndAccountToken(context, "YOUR_API_TOKEN", "acct_1", null);
        assertEquals(CardFlightError.API_KEY_NOT_SET, cardFlight.ValidateApiAccess());
        cardFlight.setApiTokenAndAccountToken(context, null, null, null);
        assertEquals(CardFlightError.API_KEY_NOT_SET, cardFlight.ValidateApiAccess());
        // An empty account token and "YOUR_ACCOUNT_TOKEN" both give ACCOUNT_TOKEN_NOT_SET.
        cardFlight.setApiTokenAndAccountToken(context, "key_1", "", null);
        assertEquals(CardFlightError.ACCOUNT_TOKEN_NOT_SET, cardFlight.ValidateApiAccess());
        cardFlight.setApiTokenAndAccountToken(context, "key_1", "YOUR_ACCOUNT_TOKEN", null);
        assertEquals(CardFlightError.ACCOUNT_TOKEN_NOT_SET, cardFlight.ValidateApiAccess());
        cardFlight.setApiTokenAndAccountToken(context, "key_1", "acct_1", null);
        // Null means both tokens pass.
        assertNull(cardFlight.ValidateApiAccess());
    }
}
