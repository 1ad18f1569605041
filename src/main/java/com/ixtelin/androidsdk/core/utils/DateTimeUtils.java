/*
 * Formats instants as UTC ISO-style stamps with milliseconds, and both methods end in
 * getTimeStampFromDate.
 */
package com.ixtelin.androidsdk.core.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Time stamps in UTC, in the form of Constants.DEFAULT_DATE, e.g. "1970-01-01T00:00:00.000Z".
 */
public class DateTimeUtils {

    public static String getTimeStampFromDate(Date date) {
        // A new formatter is made per call because SimpleDateFormat is not thread-safe; Locale.US
        // keeps ASCII digits whatever the device locale is.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    public static String getTimeStampFromMilliSeconds(long milliSeconds) {
        // For example, 1500 ms gives "1970-01-01T00:00:01.500Z".
        return getTimeStampFromDate(new Date(milliSeconds));
    }
}
