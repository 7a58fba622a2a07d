/*
 * Encodes bytes as single-line standard Base64 through the JDK encoder, and decodes text by first
 * keeping only the 64 alphabet characters and then restoring the '=' padding the JDK decoder
 * needs.
 */
package com.torlazo.util;

import java.io.ByteArrayOutputStream;

/**
 * Base64 on one line; decoding skips line breaks and any other character outside the alphabet.
 */
public class Base64 {

    private Base64() {
    }

    public static String encode(byte[] b) {
        return java.util.Base64.getEncoder().encodeToString(b);
    }

    public static byte[] decode(String s) {
        ByteArrayOutputStream clean = new ByteArrayOutputStream(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '+' || c == '/')
                clean.write(c);
        }
        // '=' is dropped along with everything else outside the alphabet, so pad adds it back:
        // "QQ==\n" cleans to "QQ" and pads back to "QQ==".
        return java.util.Base64.getDecoder().decode(pad(clean.toByteArray()));
    }

    public static byte[] decode(byte[] b) {
        // ISO-8859-1 maps each byte to one char, so bytes outside ASCII become characters outside
        // the alphabet and are dropped.
        return decode(new String(b, java.nio.charset.StandardCharsets.ISO_8859_1));
    }

    private static byte[] pad(byte[] b) {
        int rest = b.length % 4;
        if (rest == 0)
            return b;
        byte[] p = new byte[b.length + 4 - rest];
        System.arraycopy(b, 0, p, 0, b.length);
        for (int i = b.length; i < p.length; i++)
            p[i] = '=';
        return p;
    }
}
