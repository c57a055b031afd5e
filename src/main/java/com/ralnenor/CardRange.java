package com.ralnenor;

import com.ralnenor.util.CardType;

/**
 * Used by the {@link CardValidator} to map the card
 * bin number data.
 */
final class CardRange {

    /**
     * Bounds are inclusive: a number matches when low <= number <= high.
     */
    public final long low;
    public final long high;
    public final CardType cardType;

    public CardRange(long low, long high, CardType cardType) {
        this.low = low;
        this.high = high;
        this.cardType = cardType;
    }
}
