/*
 * Checks Card's local behaviour with no server: type detection, validation of number, expiry and
 * CVC, copying through Parcel and JSON, and RSA encryption of its fields. Each bad-field case is
 * checked both with its own validator and with validateCard, which must also fail.
 */
package com.ralnenor.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.util.Base64;

import com.ralnenor.util.CardType;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.Calendar;

import javax.crypto.Cipher;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CardTest {
    /**
     * Next calendar year, so the valid cards stay unexpired whenever the tests run.
     */
    private static final int NEXT_YEAR = Calendar.getInstance().get(Calendar.YEAR) + 1;

    @Test
    public void typedCardValidates() {
        Card card = new Card("4242 4242 4242 4242", 12, NEXT_YEAR, "123", "94107");
        assertEquals(CardType.VISA, card.getCardType());
        assertEquals("4242", card.getLast4());
        assertTrue(card.validateCard());
        // An Amex number with a four-digit CVC and a two-digit year from NEXT_YEAR % 100 also
        // validates.
        assertTrue(new Card("378282246310005", 1, NEXT_YEAR % 100, "1234", null).validateCard());
    }

    @Test
    public void harmlessMistakesFailValidation() {
        Card wrongDigit = new Card("4242424242424241", 12, NEXT_YEAR, "123", "94107");
        assertFalse(wrongDigit.validateNumber());
        assertFalse(wrongDigit.validateCard());

        Card expired = new Card("4242424242424242", 1, 2020, "123", "94107");
        assertFalse(expired.validateExpiryDate());
        assertFalse(expired.validateCard());
        // Month 13 is out of range.
        assertFalse(new Card("4242424242424242", 13, NEXT_YEAR, "123", null).validateCard());

        Card shortCvv = new Card("4242424242424242", 12, NEXT_YEAR, "12", "94107");
        assertFalse(shortCvv.validateCVC());
        assertFalse(shortCvv.validateCard());
        // The same Amex number fails with a three-digit CVC, so the accepted CVC length depends on
        // card type.
        assertFalse(new Card("378282246310005", 12, NEXT_YEAR, "123", null).validateCard());
        // A 13-digit number that fails validation.
        assertFalse(new Card("4222222222222", 12, NEXT_YEAR, "123", null).validateCard());
        // Only five digits.
        assertFalse(new Card("4012 8", 12, NEXT_YEAR, "123", "02139").validateCard());
    }

    @Test
    public void cardSurvivesParcelAndJson() throws Exception {
        Card card = new Card("5555 5555 5555 4444", 7, NEXT_YEAR, "321", "94107");
        Parcel parcel = Parcel.obtain();
        card.writeToParcel(parcel, 0);
        // Rewinds the parcel to its start before reading back.
        parcel.setDataPosition(0);
        Card copy = Card.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(CardType.MASTERCARD, copy.getCardType());
        assertEquals("4444", copy.getLast4());
        // Comparing tokenize parameters checks that number, expiry, CVC and zip all survive the
        // copy.
        assertEquals(card.getTokenizeParams().toString(), copy.getTokenizeParams().toString());
        assertTrue(copy.validateCard());

        JSONObject json = card.toJson();
        assertEquals("MasterCard", json.getString("card_type"));
        assertEquals("5555555555554444", json.getString("card_number"));
        assertEquals(7, json.getInt("exp_month"));
        assertEquals("4444", json.getString("last_4"));
        assertEquals("555555", json.getString("first_6"));
        // A typed card writes no card_data key.
        assertFalse(json.has("card_data"));
        Card fromJson = new Card(json);
        assertEquals(card.getTokenizeParams().toString(), fromJson.getTokenizeParams().toString());
        assertTrue(fromJson.validateCard());
        // A number with a bad check digit still goes through toJson and back; only validateCard
        // rejects it.
        assertFalse(new Card(new Card("5555555555554445", 7, NEXT_YEAR, "321", null).toJson()).validateCard());
    }

    /** The part cards that a charge's summary builds: no number, or no expiry. */
    @Test
    public void partCardsSurviveParcelAndJson() throws Exception {
        // A card with no number, built from month, year, last 4 and name; its type is Unknown,
        // abbreviated "UNK".
        Card noNumber = new Card(12, NEXT_YEAR, "4444", "Jane");
        assertEquals("Unknown", noNumber.toJson().getString("card_type"));
        assertEquals("UNK", noNumber.getCardTypeStringAbreviated(true));
        Card copy = parcelled(noNumber);
        assertEquals("Jane", copy.getName());
        assertEquals(12, copy.getExpirationMonth());
        // A card built from last 4 and a type keeps that type through a parcel.
        assertEquals(CardType.VISA, parcelled(new Card("4444", CardType.VISA)).getCardType());
    }

    /**
     * Write, rewind and read back, as in cardSurvivesParcelAndJson, returning the copy.
     */
    private static Card parcelled(Card card) {
        Parcel parcel = Parcel.obtain();
        card.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Card copy = Card.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    @Test
    public void encryptedFieldsDecryptWithPrivateKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        Card card = new Card("4242424242424242", 9, NEXT_YEAR, "123", "94107");

        PrivateKey key = keys.getPrivate();
        // Each getEncrypted method returns Base64 text that the matching private key turns back
        // into the plain field.
        assertEquals("4242424242424242", decrypt(key, card.getEncryptedCardNumber(keys.getPublic())));
        assertEquals("9", decrypt(key, card.getEncryptedExpirationMonth(keys.getPublic())));
        // The year decrypts as the full four-digit year given to the constructor.
        assertEquals(String.valueOf(NEXT_YEAR), decrypt(key, card.getEncryptedExpirationYear(keys.getPublic())));
        assertEquals("123", decrypt(key, card.getEncryptedCVV(keys.getPublic())));
        assertEquals("94107", decrypt(key, card.getEncryptedZipCode(keys.getPublic())));
        assertEquals("4242424242424242", decrypt(key, (String) card.getEncryptedCardHash(keys.getPublic()).get("number")));
        // A card rebuilt from its JSON encrypts the same number.
        assertEquals("4242424242424242", decrypt(key, (String) new Card(card.toJson()).getEncryptedCardHash(keys.getPublic()).get("number")));
    }

    private static String decrypt(PrivateKey key, String base64) throws Exception {
        // Decrypts with RSA PKCS#1 v1.5 padding and reads the bytes as UTF-8 text.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        return new String(cipher.doFinal(Base64.decode(base64, Base64.DEFAULT)), "UTF-8");
    }
}
