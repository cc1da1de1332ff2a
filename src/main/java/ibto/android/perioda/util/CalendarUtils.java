/*
 * Both helpers cut a Calendar in place to midnight of its day, keeping its date and time zone.
 */
package ibto.android.perioda.util;

import java.util.Calendar;

/**
 * Date helpers. Both change the given Calendar in place.
 */
public class CalendarUtils {

	/** Cuts the time of day, leaving the start of that day. */
	public static void truncateToDay(Calendar calendar) {
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
	}

	/** The form that dates are compared and looked up in: the start of the day. */
	public static void normalize(Calendar calendar) {
		// Same result as truncateToDay, named for the start-of-day key that comparisons and
		// lookups use.
		truncateToDay(calendar);
	}
}
