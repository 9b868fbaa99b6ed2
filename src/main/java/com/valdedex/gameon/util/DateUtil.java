package com.valdedex.gameon.util;

import android.content.Context;
import android.text.format.DateUtils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Joda date helpers.
 */
public class DateUtil {

    /** Parses an ISO-8601 date (millis and offset optional) into a UTC DateTime; throws on bad input. */
    public static DateTime parseUTCDate(String date) {
        return ISODateTimeFormat.dateTimeParser().withOffsetParsed().parseDateTime(date)
                .withZone(DateTimeZone.UTC);
    }

    public static DateTime getLocalTime(DateTime date) {
        return date.withZone(DateTimeZone.getDefault());
    }

    /** For example "5 minutes ago". */
    public static CharSequence getRelativeTime(Context context, DateTime date) {
        return DateUtils.getRelativeTimeSpanString(date.getMillis(), System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS);
    }

    /** The time from now until the date, for example "2d 3h", "3h 20m" or "20m". */
    public static String getTimeDifference(DateTime date) {
        long minutes = Math.max(0, date.getMillis() - System.currentTimeMillis()) / DateUtils.MINUTE_IN_MILLIS;
        long hours = minutes / 60;
        if (hours >= 24) {
            return String.format("%dd %dh", hours / 24, hours % 24);
        }
        return hours > 0 ? String.format("%dh %dm", hours, minutes % 60) : String.format("%dm", minutes);
    }
}
