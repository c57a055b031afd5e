/*
 * Pins down CardValidator in three parts: brand detection from a partial or punctuated number
 * string, length and brand checks on a numeric number, and the Luhn check.
 */
package com.ralnenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnenor.util.CardType;

import org.junit.Test;

public class CardValidatorTest {

    @Test
    public void brandsAndLengths() {
        // Spaces and dashes are accepted, and a prefix alone names a brand, as "37" and "6500"
        // show; a lone "4" does not.
        assertEquals(CardType.VISA, CardValidator.detectCardType("4111 1111 1111 1111"));
        assertEquals(CardType.MASTERCARD, CardValidator.detectCardType("2221-0000"));
        assertEquals(CardType.AMERICAN_EXPRESS, CardValidator.detectCardType("37"));
        assertEquals(CardType.DISCOVER, CardValidator.detectCardType("6500"));
        assertEquals(CardType.UNKNOWN_CARD, CardValidator.detectCardType("4"));

        // The bounds: 999999999999 has 12 digits and is too short, 10000000000000000 has 17 and is
        // too long, while the 13-digit 4222222222222 passes as Visa.
        assertEquals(CardType.NOT_ENOUGH_DIGITS, CardValidator.findCardType(999999999999L));
        assertEquals(CardType.TOO_MANY_DIGITS, CardValidator.findCardType(10000000000000000L));
        assertEquals(CardType.VISA, CardValidator.findCardType(4222222222222L));
        assertEquals(CardType.AMERICAN_EXPRESS, CardValidator.findCardType(378282246310005L));
        assertEquals(CardType.MASTERCARD, CardValidator.findCardType(5555555555554444L));
        assertEquals(CardType.DISCOVER, CardValidator.findCardType(6011111111111117L));
        // A 14-digit number whose prefix matches no brand gives UNKNOWN_CARD, not a length error.
        assertEquals(CardType.UNKNOWN_CARD, CardValidator.findCardType(12345678901234L));
    }

    @Test
    public void luhn() {
        assertTrue(CardValidator.isLuhnValid(4111111111111111L));
        assertTrue(CardValidator.isLuhnValid(378282246310005L));
        // Changing only the last digit of the valid 4111111111111111 breaks the checksum.
        assertFalse(CardValidator.isLuhnValid(4111111111111112L));
        // Zero is rejected.
        assertFalse(CardValidator.isLuhnValid(0L));
    }
}
