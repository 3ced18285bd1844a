/*
 * Formats message timestamps for display in the device's current locale. updateLocale reads the
 * preferred locale and rebuilds the shared calendars and formatters only when that locale differs
 * from the cached one. Both formatting methods call it first, so the static fields are always
 * filled before they are read. formatMessageDate shows a clock time for messages from today and a
 * day plus short month otherwise, while getDailyTimestamp renders a medium-length date.
 */
package com.garvidor.library.util;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DateUtil {
    /**
     * Starts as null, so the first updateLocale call never matches and initialises every field
     * below.
     */
    public static Locale currentLocale = null;
    public static Calendar nowCalendar;
    public static Calendar messageCalendar;
    public static DateFormat timeFormat;
    public static DateFormat dayMonthFormat;
    public static DateFormat dateFormat;

    public static void updateLocale(Context context) {
        Locale locale;
        // From API 24 the configuration holds a locale list whose first entry is the user's
        // preferred locale; earlier levels expose a single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = context.getResources().getConfiguration().getLocales().get(0);
        } else{
            //noinspection deprecation
            locale = context.getResources().getConfiguration().locale;
        }
        if (!locale.equals(currentLocale)) {
            currentLocale = locale;
            nowCalendar = Calendar.getInstance(locale);
            messageCalendar = Calendar.getInstance(locale);
            timeFormat = new SimpleDateFormat("HH:mm", locale);
            dayMonthFormat = new SimpleDateFormat("dd MMM", locale);
            dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
        }
    }

    public static String formatMessageDate(Context context, long timestamp) {
        updateLocale(context);
        nowCalendar.setTimeInMillis(System.currentTimeMillis());
        messageCalendar.setTimeInMillis(timestamp);
        DateFormat formatterToUse;
        // Same day means era, year and day-of-year all match in the default time zone. For
        // example, a message sent at 23:50 yesterday differs in DAY_OF_YEAR and gets "dd MMM" even
        // if it is only minutes old.
        if (nowCalendar.get(Calendar.ERA) == messageCalendar.get(Calendar.ERA) &&
                nowCalendar.get(Calendar.YEAR) == messageCalendar.get(Calendar.YEAR) &&
                nowCalendar.get(Calendar.DAY_OF_YEAR) == messageCalendar.get(Calendar.DAY_OF_YEAR)) {
            formatterToUse = timeFormat;
        } else {
            formatterToUse = dayMonthFormat;
        }
        return formatterToUse.format(messageCalendar.getTime());
    }

    public static String getDailyTimestamp(Context context, long timestamp) {
        updateLocale(context);
        // Reuses nowCalendar as scratch space; formatMessageDate resets it from the clock on every
        // call, so nothing carries over.
        nowCalendar.setTimeInMillis(timestamp);
        return dateFormat.format(nowCalendar.getTime());
    }
}
