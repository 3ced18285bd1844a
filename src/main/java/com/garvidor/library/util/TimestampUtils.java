/*
 * Converts between Date and UTC strings of the form yyyy-MM-dd'T'HH:mm:ss'Z'. It keeps one
 * SimpleDateFormat per thread because that class holds mutable state while formatting and parsing.
 */
package com.garvidor.library.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimestampUtils {

    public static final TimeZone utcZone = TimeZone.getTimeZone("UTC");
    /**
     * Each thread's formatter is created on its first get. It uses an English locale so that the
     * output does not vary with device settings.
     */
    public static final ThreadLocal<SimpleDateFormat> iso8601Format = new ThreadLocal<SimpleDateFormat>() {
        @Override
        public SimpleDateFormat initialValue() {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
            sdf.setTimeZone(utcZone);
            return sdf;
        }
    };

    public static String getISO8601UTCStringFromDate(Date date) {
        SimpleDateFormat sdf = TimestampUtils.iso8601Format.get();
        sdf.setTimeZone(TimestampUtils.utcZone);
        return sdf.format(date);
    }

    public static Date getUTCDateFromISO8601String(String string) {
        try {
            // Any parse failure, including null or non-matching input, returns null rather than
            // throwing, so callers must check the result.
            return TimestampUtils.iso8601Format.get().parse(string);
        } catch (Exception e) {
            return null;
        }
    }

}
