package fm.qingting.kadai.utils;

import java.util.Calendar;

/**
 * The current time, and calendar days.
 */
public class DateTransform {
    public static long getCurrentMillis() {
        return System.currentTimeMillis();
    }

    public static long getCurrentSeconds() {
        // Whole seconds, rounded down.
        return System.currentTimeMillis() / 1000;
    }

    /** True when the two times fall on different local calendar days. */
    public static boolean isDifferentDayMs(long first, long second) {
        // Uses the default time zone, so the answer for a given pair can change with the zone.
        Calendar a = Calendar.getInstance();
        a.setTimeInMillis(first);
        Calendar b = Calendar.getInstance();
        b.setTimeInMillis(second);
        // The same day-of-year in different years counts as different.
        return a.get(Calendar.YEAR) != b.get(Calendar.YEAR)
                || a.get(Calendar.DAY_OF_YEAR) != b.get(Calendar.DAY_OF_YEAR);
    }
}
