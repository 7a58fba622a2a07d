/*
 * Escapes <, >, &, double quotes and single quotes to entity references one character at a time,
 * and returns the empty string for null.
 */
package com.torlazo.util.web;

/**
 * HTML escaping.
 */
public class HTMLHelp {

    private HTMLHelp() {
    }

    public static String esc(String s) {
        if (s == null)
            return "";
        // The extra 16 leaves room for a few entities before the builder has to grow.
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '&': sb.append("&amp;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&#39;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
