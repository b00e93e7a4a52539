/*
 * Static string checks that keep no state.
 */
package com.elrotec.framework.utils;

public final class StringUtil {

    /**
     * True for null or "".
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * True when the text is one or more decimal digits, e.g. "10"; "", "-1" and "1a" are not.
     */
    public static boolean isNumber(String str) {
        if (isEmpty(str)) {
            return false;
        }
        // Every character must pass Character.isDigit, which also accepts non-ASCII digits, and
        // the length is not limited.
        for (int i = 0; i < str.length(); i++) {
            if (!Character.isDigit(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private StringUtil() {
    }
}
