package com.ralnenor.example;

import android.content.Context;

import com.ralnenor.interfaces.CardFlightApiKeyAccountTokenHandler;
import com.ralnenor.interfaces.CardFlightPaymentHandler;
import com.ralnenor.interfaces.CardFlightTokenizationHandler;
import com.ralnenor.models.Card;
import com.ralnenor.models.CardFlight;
import com.ralnenor.models.CardFlightError;
import com.ralnenor.models.Charge;
import com.ralnenor.models.ReaderType;
import com.ralnenor.models.SuperUserMode;
import com.ralnenor.sim.PaymentServer;
import com.ralnenor.util.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * An app's use of the SDK: set the credentials, enter a card by hand, tokenize it, charge it and
 * refund part of it, against the stand-in payment server. Prints each result.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentExample implements CardFlightApiKeyAccountTokenHandler,
        CardFlightTokenizationHandler, CardFlightPaymentHandler {
    private final AtomicReference<Object> result = new AtomicReference<>();

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();

        // 1. The stand-in payment server, with one merchant.
        PaymentServer server = new PaymentServer("sk_demo", "acct_demo", true, 4);

        // 2. Point the SDK at it and set the credentials.
        CardFlight.environment = SuperUserMode.CUSTOM;
        Constants.CUSTOM_API_URL = server.start();
        CardFlight.getInstance().setApiTokenAndAccountToken(context, "sk_demo", "acct_demo", this);
        print("account");
        System.out.println("EMV enabled: " + CardFlight.getInstance().readerIsEmvEnabled(ReaderType.A200_READER));

        // 3. A card entered by hand: validate, tokenize, charge 12.50 and refund 2.50 (minor units).
        Card card = new Card("4242 4242 4242 4242", 12, 2030, "123", "94107");
        System.out.println("card valid: " + card.validateCard());
        card.tokenize(context, this);
        print("token");
        HashMap<String, Object> params = new HashMap<>();
        params.put("amount", 1250);
        params.put("description", "Two coffees");
        card.chargeCard(context, params, this);
        Object charge = print("charge");
        if (charge instanceof Charge) {
            Charge.refund(((Charge) charge).getToken(), 250, null, this);
            print("refund");
        }
        server.stop();
    }

    /** Waits for the SDK's callback on the main looper and prints it. */
    private Object print(String step) throws InterruptedException {
        Object reply = PaymentServer.await(result::get);
        result.set(null);
        String text = String.valueOf(reply);
        if (reply instanceof Charge) {
            Charge c = (Charge) reply;
            text = c.getToken() + ", amount " + c.getAmount() + ", refunded " + c.getAmountRefunded();
        }
        System.out.println(step + ": " + text);
        return reply;
    }

    @Override public void onSuccess() { result.set("ok"); }
    @Override public void onFailed(CardFlightError error) { result.set(error); }
    @Override public void tokenizationSuccessful(String token) { result.set(token); }
    @Override public void tokenizationFailed(CardFlightError error) { result.set(error); }
    @Override public void transactionSuccessful(Charge charge) { result.set(charge); }
    @Override public void transactionFailed(CardFlightError error) { result.set(error); }
}
