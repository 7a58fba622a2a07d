package com.torlazo.util;

/**
 * Numbers from their binary form.
 */
public class ValueParser {

    private ValueParser() {
    }

    /**
     * Big-endian int of the bytes.
     */
    public static int parseInt(byte[] b) {
        int v = 0;
        for (byte x : b) {
            v = (v << 8) | (x & 0xff);
        }
        return v;
    }
}
