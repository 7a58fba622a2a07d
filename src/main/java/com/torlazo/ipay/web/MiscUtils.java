package com.torlazo.ipay.web;

/**
 * Display helpers for card data.
 */
public class MiscUtils {

    private MiscUtils() {
    }

    /**
     * Keeps keepStart leading and keepEnd trailing characters and writes '#' for the rest. Null
     * stays null and a string no longer than what is kept comes back unchanged.
     */
    public static String mask(String s, int keepStart, int keepEnd) {
        if (s == null || s.length() <= keepStart + keepEnd)
            return s;
        StringBuilder sb = new StringBuilder(s);
        for (int i = keepStart; i < s.length() - keepEnd; i++)
            sb.setCharAt(i, '#');
        return sb.toString();
    }
}
