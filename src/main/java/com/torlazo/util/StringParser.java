/*
 * Splits on one literal character through Misc.split; null gives an empty array.
 */
package com.torlazo.util;

/**
 * String splitting.
 */
public class StringParser {

    private StringParser() {
    }

    public static String[] split(String s, char sep) {
        return Misc.split(s, String.valueOf(sep));
    }
}
