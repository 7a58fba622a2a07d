package com.torlazo.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Dates as "yyyy-MM-dd HH:mm:ss" text in a given zone.
 */
public class EasyDate {

    private EasyDate() {
    }

    private static String format(long millis, TimeZone tz) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if (tz != null)
            df.setTimeZone(tz);
        return df.format(new Date(millis));
    }

    public static String LocalTimeDate(TimeZone tz) {
        return format(System.currentTimeMillis(), tz);
    }

    public static String LocalTimeDateAt(long millis, TimeZone tz) {
        return format(millis, tz);
    }

    /**
     * Compared with the DATE_TIME column in SQL.
     */
    public static String TransactionDateTimeAt(long millis, TimeZone tz) {
        return format(millis, tz);
    }
}
