package com.torlazo.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Small string and number helpers shared by the whole application.
 */
public class Misc {

    private Misc() {
    }

    /**
     * True when the string is null or empty.
     */
    public static boolean isne(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * True when the array is null or empty.
     */
    public static boolean isne(byte[] b) {
        return b == null || b.length == 0;
    }

    /**
     * Null becomes the empty string.
     */
    public static String en2e(String s) {
        return s == null ? "" : s;
    }

    /**
     * True for a non-empty string of digits only.
     */
    public static boolean isNumber(String s) {
        if (isne(s))
            return false;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) < '0' || s.charAt(i) > '9')
                return false;
        }
        return true;
    }

    /**
     * True when the string parses as an int.
     */
    public static boolean isInt(String s) {
        if (isne(s))
            return false;
        try {
            Integer.parseInt(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * The int value, 0 when null or not a number.
     */
    public static int parseInt(String s) {
        try {
            return s == null ? 0 : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The long value, 0 when null or not a number.
     */
    public static long parseLong(String s) {
        try {
            return s == null ? 0 : Long.parseLong(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * True for a path that starts with '/' or '\' or with a drive letter such as "C:".
     */
    public static boolean isAbsPath(String p) {
        if (isne(p))
            return false;
        char c = p.charAt(0);
        if (c == '/' || c == '\\')
            return true;
        return p.length() > 1 && p.charAt(1) == ':' && Character.isLetter(c);
    }

    /**
     * The first n characters; null stays null.
     */
    public static String trunc(String s, int n) {
        if (s == null || s.length() <= n)
            return s;
        return s.substring(0, n);
    }

    /**
     * Splits on the literal separator; null gives an empty array.
     */
    public static String[] split(CharSequence cs, String sep) {
        if (cs == null)
            return new String[0];
        String s = cs.toString();
        List<String> parts = new ArrayList<String>();
        int start = 0;
        int pos;
        while ((pos = s.indexOf(sep, start)) >= 0) {
            parts.add(s.substring(start, pos));
            start = pos + sep.length();
        }
        parts.add(s.substring(start));
        return parts.toArray(new String[parts.size()]);
    }

    /**
     * Replaces every literal occurrence of from by to. A null or empty from leaves the text as it
     * is.
     */
    public static String replace(CharSequence cs, String from, String to) {
        if (cs == null)
            return null;
        String s = cs.toString();
        if (isne(from))
            return s;
        StringBuilder sb = new StringBuilder(s.length());
        int start = 0;
        int pos;
        while ((pos = s.indexOf(from, start)) >= 0) {
            sb.append(s, start, pos).append(to);
            start = pos + from.length();
        }
        sb.append(s.substring(start));
        return sb.toString();
    }
}
