package com.garvidor.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * ISO 8601 date-times in UTC, as the XMPP extensions carry them: written with milliseconds and a
 * trailing Z, read with or without milliseconds and with Z or an offset.
 */
public final class Iso8601 {

    private static final String WITH_MILLIS = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";
    private static final String WITHOUT_MILLIS = "yyyy-MM-dd'T'HH:mm:ssXXX";

    private Iso8601() {
    }

    public static String format(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(date);
    }

    public static Date parse(String iso) {
        String pattern = iso.indexOf('.') > 0 ? WITH_MILLIS : WITHOUT_MILLIS;
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.ENGLISH);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return sdf.parse(iso);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not an ISO 8601 date-time: " + iso, e);
        }
    }
}
