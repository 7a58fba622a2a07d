/*
 * Parses dates against one pattern and an optional time zone, giving each thread its own
 * non-lenient SimpleDateFormat, because that class keeps parse state and cannot be shared between
 * threads.
 */
package com.torlazo.util;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * A strict date parser that one static instance can share between threads.
 */
public class FastDate {

    private final ThreadLocal<SimpleDateFormat> format;

    public FastDate(final String pattern, final TimeZone tz) {
        format = ThreadLocal.withInitial(() -> {
            SimpleDateFormat df = new SimpleDateFormat(pattern);
            df.setLenient(false);
            if (tz != null)
                df.setTimeZone(tz);
            return df;
        });
    }

    public Date parse(String s) throws ParseException {
        if (s == null)
            throw new ParseException("null date", 0);
        ParsePosition pos = new ParsePosition(0);
        Date d = format.get().parse(s, pos);
        // The whole string must be consumed: trailing text after a complete date leaves the index
        // short of the length, so the input is rejected, and the reported offset is the error
        // index when one was set.
        if (d == null || pos.getIndex() != s.length())
            throw new ParseException("Unparseable date: \"" + s + "\"", pos.getErrorIndex() >= 0 ? pos.getErrorIndex() : pos.getIndex());
        return d;
    }
}
