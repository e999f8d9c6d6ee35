/*
 * Builds current and three-months-ago times from Calendar and formats both with one shared helper,
 * so they share the same text layout.
 */
package com.jalsavel.business.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Times as "yyyy-MM-dd HH:mm" text, the form CustomDatePicker takes and returns.
 */
public class DateUtil {

    public static String getNowTime() {
        return format(Calendar.getInstance());
    }

    /**
     * Now less three months.
     */
    public static String getThreeMonthTime() {
        Calendar calendar = Calendar.getInstance();
        // Calendar clamps the day of the month, so 31 May gives 28 or 29 February, keeping the
        // time of day.
        calendar.add(Calendar.MONTH, -3);
        return format(calendar);
    }

    private static String format(Calendar calendar) {
        // A new SimpleDateFormat is made on each call, so no formatter instance is shared between
        // threads. The default locale is used.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(calendar.getTime());
    }
}
