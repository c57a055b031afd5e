/*
 * Classifies card numbers by issuer and checks their Luhn check digit. Numeric lookups go through
 * findCardType, which accepts only 13 to 16 digit values and tests them against a static table of
 * ranges built once when the class loads. It remembers the index of the last matching range and
 * tries that range first on the next call. detectCardType works on a string instead, reading just
 * its first two digits after stripping every non-digit. isLuhnValid first rejects any number whose
 * type reports an error, then sums the digits from the right.
 */
package com.ralnenor;

import com.ralnenor.util.CardType;

public final class CardValidator {

    private static final String TAG = "eh";

    private static CardRange[] cardRanges;

    /**
     * Shared by every call and thread; it starts at 0, the 13-digit Visa range, and moves to each
     * new match.
     */
    private static int currentRangeIndex = 0;

    static {
        initCardRanges();
    }

    /**
     * For example 4111111111111111 gives 8 from the undoubled ones, 14 from seven doubled ones and
     * 8 from the doubled leading 4, a total of 30, so it passes.
     */
    public static boolean isLuhnValid(long cardNumber) {
        if (CardValidator.findCardType(cardNumber).isError()) {
            return false;
        }

        int sum = 0;
        boolean odd = false;
        // Takes digits from the right, adding even positions as they are and the digit sum of
        // every doubled odd position; 16 matches the digit cap in findCardType, and the loop ends
        // early once no digits remain.
        for (int i = 0; i < 16; i++) {
            int digit = (int) (cardNumber % 10);
            cardNumber /= 10;
            if (!odd) {
                sum += digit;
            } else {
                sum += doubledDigitSum(digit);
            }
            if (cardNumber == 0) {
                break;
            }
            odd = !odd;
        }

        return sum % 10 == 0;
    }

    public static CardType detectCardType(String cardNumber) {
        String cardNum = stripNonDigits(cardNumber);
        // An empty or one-digit string has no two-digit prefix, so it is reported as unknown
        // rather than parsed.
        if (cardNum.length() < 2) {
            return CardType.UNKNOWN_CARD;
        }

        // Only the two leading digits decide the type; for example "5412 7534" gives 54, which
        // falls in the MasterCard block.
        int bin = Integer.parseInt(cardNum.substring(0, 2));

        if (bin >= 40 && bin <= 49) {
            return CardType.VISA;
        }

        if ((bin >= 22 && bin <= 27) || (bin >= 51 && bin <= 55)) {
            return CardType.MASTERCARD;
        }

        if (bin == 34 || bin == 37) {
            return CardType.AMERICAN_EXPRESS;
        }

        if (bin == 60 || bin == 62 || bin == 64 || bin == 65) {
            return CardType.DISCOVER;
        }

        if (bin == 35) {
            return CardType.JCB;
        }

        if (bin == 30 || bin == 36 || bin == 38 || bin == 39) {
            return CardType.DINERS_CLUB;
        }

        return CardType.UNKNOWN_CARD;
    }

    public static CardType findCardType(long cardNum) {
        if (cardNum < 1000000000000L) {
            // Minimum 13 digit card number
            return CardType.NOT_ENOUGH_DIGITS;
        }
        if (cardNum > 9999999999999999L) {
            // Maximum 16 digit card number
            return CardType.TOO_MANY_DIGITS;
        }

        // A number in the same range as the previous lookup skips the scan below.
        if (cardRanges[currentRangeIndex].low <= cardNum && cardNum <= cardRanges[currentRangeIndex].high) {
            // Same range as last check
            return cardRanges[currentRangeIndex].cardType;
        }

        // The ranges do not overlap, so at most one matches; the scan also updates the cached
        // index for the next call.
        for (int i = 0; i < cardRanges.length; i++) {
            if (cardRanges[i].low <= cardNum && cardNum <= cardRanges[i].high) {
                currentRangeIndex = i;
                return cardRanges[i].cardType;
            }
        }

        return CardType.UNKNOWN_CARD;
    }

    private static int doubledDigitSum(int digit) {
        // Return the sum of the digits of digit * 2
        if (digit == 0) {
            return 0;
        }
        // This is the digit sum of digit * 2 for a digit from 1 to 9, e.g. 7 gives 14, then
        // 1 + 4 = 5, and (13 % 9) + 1 = 5.
        return ((digit * 2 - 1) % 9) + 1;
    }

    public static String stripNonDigits(String in) {
        // Any non-digit is removed, so "4111-1111 1111" becomes "411111111111".
        return in.replaceAll("[\\D]", "");
    }

    private static void initCardRanges() {
        // Bounds are inclusive and fixed to one digit count each; for example the first range
        // covers every 13-digit number that starts with 4.
        cardRanges = new CardRange[]{
                // VISA 13 digits
                new CardRange(4000000000000L, 4999999999999L, CardType.VISA),

                // American Express (34)
                new CardRange(340000000000000L, 349999999999999L, CardType.AMERICAN_EXPRESS),

                // American Express (37)
                new CardRange(370000000000000L, 379999999999999L, CardType.AMERICAN_EXPRESS),

                // VISA 16 digits
                new CardRange(4000000000000000L, 4999999999999999L, CardType.VISA),

                // MasterCard (New)
                new CardRange(2221000000000000L, 2720990000000000L, CardType.MASTERCARD),

                // MasterCard (Old)
                new CardRange(5100000000000000L, 5599999999999999L, CardType.MASTERCARD),

                // Discover
                new CardRange(6011000000000000L, 6011999999999999L, CardType.DISCOVER),

        };
    }
}
