/*
 * Null-tolerant string helpers: null counts as blank, and nullToEmpty turns null into an empty
 * string.
 */
package com.garvidor.library.util;

public final class Strings {

    private Strings() {
    }

    public static boolean isEmptyOrWhitespace(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
