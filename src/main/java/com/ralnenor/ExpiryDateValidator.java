package com.ralnenor;

import java.util.Calendar;
import java.util.Locale;

public class ExpiryDateValidator {

    public static boolean isExpiredYear(int expiryYear) {
        return expandYear(expiryYear) < CalendarProvider.currentCalendar().get(Calendar.YEAR);
    }

    public static boolean isExpired(int expiryYear, int expiryMonth) {
        Calendar now = CalendarProvider.currentCalendar();
        // Calendar.MONTH is zero based, hence the + 1. A card whose expiry month is the current
        // month is not yet expired.
        return isExpiredYear(expiryYear) ||
                (expandYear(expiryYear) == now.get(Calendar.YEAR) && expiryMonth < now.get(Calendar.MONTH) + 1);
    }

    /**
     * Takes a 2 digit year number and converts it to a 4 digit year
     * based on the current year (e.g.: 19 becomes 2019)
     *
     * @param expiryYear 2 (or 4) digit year
     * @return A 4 digit year
     */
    private static int expandYear(int expiryYear) {
        // Only 0 to 99 is expanded. Four digit years pass through unchanged.
        if (expiryYear < 100 && expiryYear >= 0) {
            String prefix = String.valueOf(CalendarProvider.currentCalendar().get(Calendar.YEAR));
            prefix = prefix.substring(0, prefix.length() - 2);
            // %02d keeps single digits padded, so in 2024 the prefix "20" and year 5 give 2005,
            // not 205.
            expiryYear = Integer.parseInt(String.format(Locale.US, "%s%02d", prefix, expiryYear));
        }
        return expiryYear;
    }
}
