/*
 * Runs Charge's server operations against the payment server from ServerTestBase: refunds, voids,
 * reversals, charging a vault id, cash charges, signatures and receipts. Most tests first make a
 * charge with charge() and pass its token to the static Charge methods with the test as callback.
 * await then gives the Charge or CardFlightError the callback received.
 */
package com.ralnenor.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnenor.ServerTestBase;
import com.ralnenor.util.Constants;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class ChargeTest extends ServerTestBase {
    private final Card visa = new Card("4242424242424242", 12, 2030, "123", "94107");

    /**
     * Amount in cents; the cast fails if the callback got an error instead of a Charge.
     */
    private Charge charge(int amount) throws Exception {
        visa.chargeCard(ctx, amount(amount), this);
        return (Charge) await();
    }

    @Test
    public void refundNoMoreThanIsLeft() throws Exception {
        String token = charge(1500).getToken();
        // Refunding 500 of 1500 leaves 1000, so 1001 is refused with code 1302 and a message
        // naming both figures.
        Charge.refund(token, 500, null, this);
        assertEquals(new BigDecimal("5.00"), ((Charge) await()).getAmountRefunded());
        Charge.refund(token, 1001, null, this);
        CardFlightError error = (CardFlightError) await();
        assertEquals(1302, error.getCode());
        assertEquals("Refund of 1001 exceeds the 1000 left", error.getMessage());
    }

    @Test
    public void voidAndReverseOnce() throws Exception {
        String token = charge(700).getToken();
        // A second void of the same charge fails with code 1304.
        Charge.voidCharge(token, null, this);
        assertTrue(((Charge) await()).isVoided());
        Charge.voidCharge(token, null, this);
        assertEquals(1304, ((CardFlightError) await()).getCode());

        token = charge(700).getToken();
        // A reversal also marks the charge voided, and a second one fails the same way.
        Charge.reverseCharge(token, "8A023030", this);
        assertTrue(((Charge) await()).isVoided());
        Charge.reverseCharge(token, "8A023030", this);
        assertEquals(1304, ((CardFlightError) await()).getCode());
    }

    /** A server that answers a void or reversal without doing it. */
    @Test
    public void voidOrReversalNotDoneFails() throws Exception {
        // A local server that answers 200 with a body saying the charge was not voided.
        HttpServer notDone = answering(200, "{\"amount\":700,\"voided\":false}");
        // A static field, so every later call in this test goes to the local server.
        Constants.CUSTOM_API_URL = "http://127.0.0.1:" + notDone.getAddress().getPort();
        Charge.voidCharge("ch_1", null, this);
        assertEquals(CardFlightError.CHARGE_NOT_VOIDED, await());
        Charge.reverseCharge("ch_1", "8A023030", this);
        assertEquals(CardFlightError.CHARGE_NOT_VOIDED, await());
        notDone.stop(0);
    }

    @Test
    public void chargeVaultId() throws Exception {
        visa.vault(ctx, this);
        // The vault result itself is not checked; the vault id is read from the card.
        await();
        Charge.chargeVaultId(ctx, visa.getVaultId(), amount(2500), this);
        assertEquals(new BigDecimal("25.00"), ((Charge) await()).getAmount());
        // An unknown vault id gives error code 404.
        Charge.chargeVaultId(ctx, "vault_unknown", amount(2500), this);
        assertEquals(404, ((CardFlightError) await()).getCode());
    }

    @Test
    public void cashCharge() throws Exception {
        HashMap<String, Object> params = amount(300);
        // Metadata sent as a JSON object comes back through getMetadata.
        params.put("metadata", new JSONObject().put("order", "42"));
        Charge.cashCharge(ctx, params, this);
        Charge cash = (Charge) await();
        assertEquals(new BigDecimal("3.00"), cash.getAmount());
        assertEquals("42", cash.getMetadata().get("order"));
        // Null parameters give AMOUNT_NOT_INCLUDED, since no amount is present.
        Charge.cashCharge(ctx, null, this);
        assertEquals(CardFlightError.AMOUNT_NOT_INCLUDED, await());
    }

    @Test
    public void newChargeToJson() throws Exception {
        // A fresh Charge defaults to USD and writes no metadata key.
        JSONObject json = new Charge().toJson();
        assertEquals("USD", json.getString("currency"));
        assertFalse(json.has("metadata"));
    }

    @Test
    public void signatureAndReceipt() throws Exception {
        String token = charge(990).getToken();
        // The signature is sent as path text for the charge's token.
        Charge.sendSignatureData(ctx, token, "M10,10L20,20", this);
        assertEquals("ok", await());
        Charge.receiptData(ctx, token, this);
        Map<?, ?> receipt = (HashMap<?, ?>) await();
        assertEquals(token, receipt.get("token"));
        // The receipt gives the amount in cents as an int, and signed is true after the signature
        // above.
        assertEquals(990, receipt.get("amount"));
        assertEquals("4242", receipt.get("last_4"));
        assertEquals(true, receipt.get("signed"));
    }
}
