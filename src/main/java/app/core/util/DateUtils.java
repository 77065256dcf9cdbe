/*
 * isSameDay compares calendar days in the device's default zone. formatTime and formatDate render
 * a Date in the zone passed in, using the device's locale formats.
 */
package app.core.util;

import android.content.Context;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/** Day comparison and the short time or date shown on list rows, in the device's locale. */
public final class DateUtils {
    private DateUtils() {
    }

    public static boolean isSameDay(Date a, Date b) {
        Calendar ca = Calendar.getInstance();
        ca.setTime(a);
        Calendar cb = Calendar.getInstance();
        cb.setTime(b);
        // Both year and day-of-year must match. 31 Dec and 1 Jan differ, and so do the same
        // day-of-year in two different years.
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
    }

    public static String formatTime(Context context, Date date, TimeZone zone) {
        return format(android.text.format.DateFormat.getTimeFormat(context), date, zone);
    }

    public static String formatDate(Context context, Date date, TimeZone zone) {
        return format(android.text.format.DateFormat.getDateFormat(context), date, zone);
    }

    private static String format(DateFormat format, Date date, TimeZone zone) {
        // The zone fixes the clock time shown, so one Date can print as different days in
        // different zones.
        format.setTimeZone(zone);
        return format.format(date);
    }
}
