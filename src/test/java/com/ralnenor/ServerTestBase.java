/*
 * Gives each server-backed test its own PaymentServer, points the SDK's CUSTOM environment at it
 * and sets credentials before the test body runs. The class implements every handler the tests
 * need, and each callback stores its result in one shared slot. await() waits for that slot and
 * clears it, so a test sends one request and awaits its reply before the next. requestFailed also
 * keeps the failure's JSON body in replyBody. Helpers build an amount map, charge a card and read
 * its receipt, summarise a charge, and start an HTTP server with a fixed answer.
 */
package com.ralnenor;

import android.content.Context;

import com.ralnenor.interfaces.CardFlightApiKeyAccountTokenHandler;
import com.ralnenor.interfaces.CardFlightAuthHandler;
import com.ralnenor.interfaces.CardFlightCardVaultHandler;
import com.ralnenor.interfaces.CardFlightDecryptHandler;
import com.ralnenor.interfaces.CardFlightPaymentHandler;
import com.ralnenor.interfaces.CardFlightRequestHandler;
import com.ralnenor.interfaces.CardFlightSignatureHandler;
import com.ralnenor.interfaces.CardFlightTokenizationHandler;
import com.ralnenor.models.Card;
import com.ralnenor.models.CardFlight;
import com.ralnenor.models.CardFlightError;
import com.ralnenor.models.Charge;
import com.ralnenor.models.SuperUserMode;
import com.ralnenor.sim.PaymentServer;
import com.ralnenor.util.Constants;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Starts the stand-in payment server, points the SDK at it and sets the merchant's credentials.
 * Each callback of the SDK lands in one reply, which {@link #await()} waits for.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase implements CardFlightApiKeyAccountTokenHandler,
        CardFlightTokenizationHandler, CardFlightCardVaultHandler, CardFlightPaymentHandler,
        CardFlightAuthHandler, CardFlightDecryptHandler, CardFlightSignatureHandler,
        ReceiptDataHandler, CardFlightRequestHandler {
    /**
     * The credentials the PaymentServer accepts; tests that pass other values expect a rejection.
     */
    protected static final String KEY = "sk_test_1", ACCOUNT = "acct_1";
    protected final Context ctx = RuntimeEnvironment.getApplication();
    protected PaymentServer server;
    /**
     * Written only by requestFailed and never cleared by await, so after a success it can still
     * hold an earlier failure's body.
     */
    protected JSONObject replyBody;
    /**
     * An AtomicReference, so a value set on another thread is visible to the thread in await().
     */
    private final AtomicReference<Object> reply = new AtomicReference<>();

    @Before
    public void startServer() throws Exception {
        // AccountTest builds a server with false in this position and finds EMV off for the
        // account, so true here gives an EMV-enabled account.
        server = new PaymentServer(KEY, ACCOUNT, true, 4, 6);
        CardFlight.environment = SuperUserMode.CUSTOM;
        // With CUSTOM set first, this URL from start() becomes the base for the SDK's requests.
        Constants.CUSTOM_API_URL = server.start();
        CardFlight.getInstance().setApiTokenAndAccountToken(ctx, KEY, ACCOUNT, this);
        // Consumes the credentials reply, so each test starts with an empty slot.
        await();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** A server on 127.0.0.1 that answers every request with this status and body. */
    protected static HttpServer answering(int status, String body) throws IOException {
        // Port 0 lets the system choose a free port, which callers read back from getAddress().
        HttpServer answering = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        answering.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // A nonzero length sends a fixed-length body; for an empty body the length 0 makes
            // HttpServer use chunked encoding.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        answering.start();
        return answering;
    }

    /** The next reply: "ok", a token, a Charge, a map, a JSONObject or a CardFlightError. */
    protected Object await() throws InterruptedException {
        // PaymentServer.await waits until the supplier gives a non-null value; clearing afterwards
        // makes the next call wait for a new reply instead of returning this one again.
        Object r = PaymentServer.await(reply::get);
        reply.set(null);
        return r;
    }

    protected static HashMap<String, Object> amount(int amount) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("amount", amount);
        return params;
    }

    /** Charges a card as an app does: the Charge's amount and the last four of its receipt, or the error. */
    protected String charged(Card card, int amount) throws InterruptedException {
        card.chargeCard(ctx, amount(amount), this);
        Object charge = await();
        // A reply that is not a Charge is returned as its string, so the caller's comparison shows
        // the error.
        if (!(charge instanceof Charge)) return String.valueOf(charge);
        Charge.receiptData(ctx, ((Charge) charge).getToken(), this);
        // The receipt arrives as a map; 1250 cents, for example, gives "12.50 1111".
        return ((Charge) charge).getAmount() + " " + ((Map<?, ?>) await()).get("last_4");
    }

    /** A Charge's amount, currency and captured flag. */
    protected static String summary(Charge charge) throws JSONException {
        return charge.getAmount() + " " + charge.toJson().getString("currency") + " " + charge.isCaptured();
    }

    /**
     * No-payload successes record "ok", other successes their payload, and failures their
     * CardFlightError.
     */
    @Override public void onSuccess() { reply.set("ok"); }
    @Override public void onFailed(CardFlightError error) { reply.set(error); }
    @Override public void tokenizationSuccessful(String token) { reply.set(token); }
    @Override public void tokenizationFailed(CardFlightError error) { reply.set(error); }
    @Override public void vaultSuccess() { reply.set("ok"); }
    @Override public void vaultFailed(CardFlightError error) { reply.set(error); }
    @Override public void transactionSuccessful(Charge charge) { reply.set(charge); }
    @Override public void transactionFailed(CardFlightError error) { reply.set(error); }
    @Override public void authValid(Charge charge) { reply.set(charge); }
    @Override public void authFailed(CardFlightError error) { reply.set(error); }
    @Override public void decryptSuccess(HashMap<String, String> data) { reply.set(data); }
    @Override public void decryptFailed(CardFlightError error) { reply.set(error); }
    @Override public void signatureSuccessful() { reply.set("ok"); }
    @Override public void signatureFailed(CardFlightError error) { reply.set(error); }
    /**
     * The receipt callback, told apart from the no-argument onSuccess by its map parameter.
     */
    @Override public void onSuccess(HashMap<String, Object> receipt) { reply.set(receipt); }
    @Override public void onError(CardFlightError error) { reply.set(error); }
    @Override public void requestSuccessful(JSONObject body) { reply.set(body); }
    /**
     * The body is stored before the error, so once await sees the error, replyBody is already set.
     */
    @Override public void requestFailed(CardFlightError error, JSONObject body) {
        replyBody = body;
        reply.set(error);
    }
}
