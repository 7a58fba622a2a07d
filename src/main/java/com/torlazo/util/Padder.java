package com.torlazo.util;

/**
 * Fixed-width padding.
 */
public class Padder {

    private Padder() {
    }

    /**
     * Left-pads with c to n characters, or keeps the last n characters of a longer string.
     */
    public static String padCutStringLeft(String s, char c, int n) {
        String v = s == null ? "" : s;
        if (v.length() > n)
            return v.substring(v.length() - n);
        StringBuilder sb = new StringBuilder(n);
        for (int i = v.length(); i < n; i++)
            sb.append(c);
        return sb.append(v).toString();
    }
}
