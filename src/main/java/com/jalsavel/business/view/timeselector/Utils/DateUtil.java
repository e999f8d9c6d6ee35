/*
 * Turns minute-precision date text into epoch milliseconds, returned as a string.
 */
package com.jalsavel.business.view.timeselector.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateUtil {

    /**
     * "yyyy-MM-dd HH:mm" text to its epoch milliseconds, as text.
     */
    public static String dateToStamp(String time) throws ParseException {
        // Parsed in the device's default time zone, so the same text gives different numbers in
        // different zones; text that does not match the pattern throws ParseException.
        return String.valueOf(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).parse(time).getTime());
    }
}
