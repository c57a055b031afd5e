/*
 * Runs EmvTransaction against the PaymentServer that ServerTestBase starts. A dip built from
 * chip() is approved and then confirmed, and an expired card is declined with the server's
 * response TLV and amount in the failure body. A transaction made without options fails on its
 * amount. The last test uses TlvCodec on its own, encoding and parsing a value too long for a
 * one-byte length.
 */
package com.ralnenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnenor.models.CardFlightError;
import com.ralnenor.models.ReaderType;

import org.json.JSONObject;
import org.junit.Test;

public class EmvTransactionTest extends ServerTestBase {
    /** PAN 4761739001010010, expiry 5F24 and CVM results 9F34 (1E: signature). */
    private static String chip(String expiry) {
        // The expiry goes between tag 5F24 with length 03 and the CVM tag, so it must be three
        // bytes, six hex digits as in "301231".
        return "5A0847617390010100105F2403" + expiry + "9F34031E0300";
    }

    private EmvTransaction transaction() {
        // The amount is given both as an argument and in the options map; 1500 later reads back as
        // "15.00".
        return new EmvTransaction(ctx, ReaderType.A200_READER, 1500, amount(1500));
    }

    @Test
    public void dipIsApprovedAndConfirmed() throws Exception {
        EmvTransaction transaction = transaction();
        transaction.submitDipTransaction(chip("301231"), this);
        JSONObject reply = (JSONObject) await();
        assertEquals("8A023030", reply.getString("response_tlv"));
        assertTrue(transaction.getSignatureRequired());
        assertEquals("15.00", transaction.getCharge().getAmount().toString());

        // Confirmation uses the charge token set by the approved dip, so it must come after it;
        // the reply echoes that token.
        transaction.postConfirmation("9F2701408A023030", this);
        JSONObject confirmed = (JSONObject) await();
        assertEquals(transaction.getChargeToken(), confirmed.getString("token"));
        assertTrue(confirmed.getBoolean("confirmed"));
    }

    @Test
    public void expiredChipIsDeclinedWithResponseTlv() throws Exception {
        transaction().submitDipTransaction(chip("200131"), this);
        // replyBody is set only by requestFailed, so these reads also prove the decline came
        // through that path.
        assertEquals(1500, ((CardFlightError) await()).getCode());
        assertEquals("8A023035", replyBody.getJSONObject("options").getString("response_tlv"));
        assertEquals(1500, replyBody.getJSONObject("options").getInt("amount"));
    }

    /** A transaction made with no options is sent with no amount, which the server refuses. */
    @Test
    public void transactionWithNoOptionsIsRefused() throws Exception {
        new EmvTransaction(ctx, ReaderType.A200_READER).submitDipTransaction(chip("301231"), this);
        assertEquals(CardFlightError.TRANSACTION_AMOUNT_CANNOT_BE_ZERO.getCode(), ((CardFlightError) await()).getCode());
    }

    /** A tag of the chip data with a long value (700 bytes: length 82 02 BC) reads back whole. */
    @Test
    public void longTagValueReadsBack() {
        byte[] encoded = TlvCodec.encodeTlvWithTag(TlvTagType.AID, new byte[700]);
        // At 700 bytes the length no longer fits one byte, so the encoder must write the long form
        // above and the parser must read it back.
        assertEquals(700, TlvCodec.parseTlv(encoded).get(0).getValue().length);
    }
}
