/*
 * Converts bytes to upper-case hex, two digits per byte, and parses hex text back two characters
 * at a time.
 */
package com.torlazo.util;

/**
 * Upper-case hexadecimal text of bytes and back.
 */
public class Hex {

    static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    private Hex() {
    }

    public static String toString(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) {
            // Masking after the shift strips sign extension: byte -1 gives 15 and 15, which prints
            // as "FF".
            sb.append(DIGITS[(x >> 4) & 0xf]).append(DIGITS[x & 0xf]);
        }
        return sb.toString();
    }

    public static byte[] fromString(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
