package com.ralnenor.util;

import com.ralnenor.CardValidator;

/**
 * Card brands, plus the two length errors that CardValidator.findCardType reports.
 */
public enum CardType {
    UNKNOWN_CARD("Unknown", "UNK"),
    VISA("Visa", "VI"),
    MASTERCARD("MasterCard", "MC"),
    AMERICAN_EXPRESS("American Express", "AX"),
    DISCOVER("Discover", "DS"),
    JCB("JCB", "JCB"),
    DINERS_CLUB("Diners Club", "DC"),
    NOT_ENOUGH_DIGITS("Not enough digits", "ERR"),
    TOO_MANY_DIGITS("Too many digits", "ERR");

    private final String name;
    private final String abbreviatedName;

    CardType(String name, String abbreviatedName) {
        this.name = name;
        this.abbreviatedName = abbreviatedName;
    }

    public boolean isError() {
        return this == NOT_ENOUGH_DIGITS || this == TOO_MANY_DIGITS;
    }

    public String getName() {
        return name;
    }

    public String getAbbreviatedName() {
        return abbreviatedName;
    }

    /**
     * The inverse of getName(); an unknown or empty name gives UNKNOWN_CARD.
     */
    public static CardType fromName(String name) {
        for (CardType type : values()) {
            if (type.name.equals(name)) {
                return type;
            }
        }
        return UNKNOWN_CARD;
    }

    /**
     * The brand from the leading two digits of a number, a BIN or a whole PAN.
     */
    public static CardType fromFirstTwo(String number) {
        return number == null ? UNKNOWN_CARD : CardValidator.detectCardType(number);
    }

    public static CardType fromString(String cardNumber) {
        return fromFirstTwo(cardNumber);
    }
}
