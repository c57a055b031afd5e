/*
 * Checks that setting credentials loads the account from the server and that readerIsEmvEnabled
 * follows the last account loaded. An unknown account or a wrong key is reported with the server's
 * status as the error code.
 */
package com.ralnenor.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnenor.ServerTestBase;
import com.ralnenor.sim.PaymentServer;
import com.ralnenor.util.Constants;

import org.junit.Test;

public class AccountTest extends ServerTestBase {
    @Test
    public void accountLoadsAndEmvFollowsIt() throws Exception {
        // startServer already set these credentials; setting them again lets the test check the
        // "ok" reply itself.
        CardFlight.getInstance().setApiTokenAndAccountToken(ctx, KEY, ACCOUNT, this);
        assertEquals("ok", await());
        assertTrue(CardFlight.getInstance().readerIsEmvEnabled(ReaderType.A200_READER));

        // A second server built with false serves an account without EMV, and loading from it
        // turns EMV off for the A200.
        PaymentServer plain = new PaymentServer(KEY, ACCOUNT, false, 4);
        Constants.CUSTOM_API_URL = plain.start();
        CardFlight.getInstance().setApiTokenAndAccountToken(ctx, KEY, ACCOUNT, this);
        assertEquals("ok", await());
        plain.stop();
        assertFalse(CardFlight.getInstance().readerIsEmvEnabled(ReaderType.A200_READER));
    }

    @Test
    public void wrongCredentialsAreReported() throws Exception {
        CardFlight.getInstance().setApiTokenAndAccountToken(ctx, KEY, "acct_unknown", this);
        CardFlightError error = (CardFlightError) await();
        assertEquals(404, error.getCode());
        assertEquals("Unknown account acct_unknown", error.getMessage());
        // A failed load leaves EMV off, although the account loaded in startServer had it on.
        assertFalse(CardFlight.getInstance().readerIsEmvEnabled(ReaderType.A200_READER));

        CardFlight.getInstance().setApiTokenAndAccountToken(ctx, "sk_wrong", ACCOUNT, this);
        // A wrong key gives 401, while the unknown account gave 404.
        assertEquals(401, ((CardFlightError) await()).getCode());
    }
}
