/*
 * Reads an integer amount from an options map, defaulting to 0, and rounds doubles to whole
 * amounts.
 */
package com.ralnenor;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;

public class AmountUtil {

    public static Integer getAmount(HashMap txOptions) {
        if (!txOptions.containsKey("amount")) {
            return 0;
        }

        return (Integer) txOptions.get("amount");
    }

    public static Integer roundAmount(double amount) {
        BigDecimal decimal = BigDecimal.valueOf(amount);
        // Half-even rounding sends ties to the even neighbour, so 2.5 gives 2 and 3.5 gives 4.
        return decimal.setScale(0, RoundingMode.HALF_EVEN).intValue();
    }
}
