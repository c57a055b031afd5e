/*
 * Null-tolerant string checks: null counts as empty and blank, but not as numeric.
 */
package com.ralnenor;

public class StringUtil {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static boolean isNumeric(String s) {
        if (s == null) {
            return false;
        }
        // An empty string returns true because the loop never runs, and Character.isDigit also
        // accepts non-ASCII digits.
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
