/*
 * Exercises Card's server calls against the payment server from ServerTestBase: tokenizing,
 * vaulting, charging, authorizing and decrypting a private-label swipe. Each call passes the test
 * itself as callback, and await returns whatever the callback received, whether a result or a
 * CardFlightError.
 */
package com.ralnenor.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnenor.ServerTestBase;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.util.Map;

public class CardApiTest extends ServerTestBase {
    /**
     * Number given with spaces; expiry 12/2030, zip included.
     */
    private final Card visa = new Card("4242 4242 4242 4242", 12, 2030, "123", "94107");

    @Test
    public void tokenizeAndVault() throws Exception {
        visa.tokenize(ctx, this);
        assertTrue(((String) await()).startsWith("tok_"));
        // vault stores the new id on the card itself, which getVaultId reads below.
        visa.vault(ctx, this);
        assertEquals("ok", await());
        assertTrue(visa.getVaultId().startsWith("vault_"));

        // Round-trips the card through Java serialization to show that the vault id is kept.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(visa);
        Card copy = (Card) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(visa.getVaultId(), copy.getVaultId());
    }

    @Test
    public void chargeCard() throws Exception {
        // Amounts are in cents: 1250 comes back as 12.50.
        visa.chargeCard(ctx, amount(1250), this);
        Charge charge = (Charge) await();
        assertEquals(new BigDecimal("12.50"), charge.getAmount());
        assertTrue(charge.isCaptured());
    }

    @Test
    public void authorize() throws Exception {
        visa.authorize(ctx, amount(800), this);
        Charge charge = (Charge) await();
        assertEquals(new BigDecimal("8.00"), charge.getAmount());
        // An authorization returns a Charge that is not captured, unlike chargeCard.
        assertFalse(charge.isCaptured());

        // A zero amount is refused with an error instead of a Charge.
        visa.authorize(ctx, amount(0), this);
        assertEquals(CardFlightError.TRANSACTION_AMOUNT_CANNOT_BE_ZERO, await());
    }

    @Test
    public void decryptPrivateLabel() throws Exception {
        Card swiped = new Card(null, null, null, null, null);
        // Only the raw track is set; expiry 3012 in the track comes back as exp_month "12".
        swiped.setCardData(ReaderType.A200_READER, "%B6006491234567893^DOE/JANE^3012101?");
        swiped.decryptPrivateLabel(ctx, this);
        Map<?, ?> data = (Map<?, ?>) await();
        assertEquals("6006491234567893", data.get("number"));
        assertEquals("12", data.get("exp_month"));
    }

    /** The server declines what fails Luhn or has expired; chargeCard checks neither itself. */
    @Test
    public void serverDeclinesAreReported() throws Exception {
        new Card("4242424242424241", 12, 2030, "123", null).chargeCard(ctx, amount(100), this);
        CardFlightError error = (CardFlightError) await();
        assertEquals(1500, error.getCode());
        assertEquals("Card declined: invalid card number", error.getMessage());

        // A card with expiry 1/2020, already expired, which chargeCard still sends to the server.
        new Card("4242424242424242", 1, 2020, "123", null).chargeCard(ctx, amount(100), this);
        assertEquals("Card declined: expired card", ((CardFlightError) await()).getMessage());
    }
}
