/*
 * Classifies a calendar day by its offset from a cycle start date, using day bands derived from
 * the cycle length. getDayType gets the offset from daysBetween, wraps it into one cycle and picks
 * the band. Both calls pass the stored start Calendar to CalendarUtils.normalize, so that field is
 * changed in place on each lookup.
 */
package ibto.android.perioda.cycle;

import ibto.android.perioda.util.CalendarUtils;

import java.util.Calendar;
import java.util.Date;

public class CycleCalculator {

	private Calendar startCalendar = Calendar.getInstance();

	private int cycleLength;

	private int fertileStart;

	private int fertileEnd;

	private int ovulationDay;

	public CycleCalculator(int cycleLength, Date monthStart) {
		startCalendar.setTimeInMillis(monthStart.getTime());
		this.cycleLength = cycleLength;
		// The bands shift with cycle length. For 28 days the fertile window is offsets 9 to 16 and
		// ovulation is 13; for 30 days it is 11 to 18, with ovulation 15.
		this.fertileStart = 9 - (28 - cycleLength);
		this.fertileEnd = fertileStart + 7;
		this.ovulationDay = cycleLength - 15;
	}

	/**
	 * The caller's own Calendar objects are passed to normalize, not copies. The count is rounded,
	 * so a day that a daylight-saving change makes 23 or 25 hours long still counts as one.
	 */
	public int daysBetween(Calendar startDate, Calendar endDate) {
		CalendarUtils.normalize(startDate);
		CalendarUtils.normalize(endDate);

		long start = startDate.getTimeInMillis();
		long end = endDate.getTimeInMillis();
		return (int) Math.round((end - start) / (1000.0 * 60 * 60 * 24));
	}

	public DayFertility getDayType(Calendar date) {
		long daysBetween = daysBetween(startCalendar, date);
		// Wraps the offset into 0..cycleLength-1. With length 28, 60 becomes 60 % 28 = 4; -30
		// becomes -2 and then 26; -3 skips the modulo and becomes 25.
		if (Math.abs(daysBetween) >= cycleLength) {
			daysBetween = daysBetween % cycleLength;
		}
		if (daysBetween < 0) {
			daysBetween = cycleLength + daysBetween;
		}
		// Ovulation is checked before the fertile range because offset 13 of a 28-day cycle also
		// lies inside 9..16.
		return daysBetween == 0 ? DayFertility.MENSTRUAL_FIRST_DAY
				: daysBetween == ovulationDay ? DayFertility.OVULATION_DAY
						: daysBetween < fertileStart ? DayFertility.PROBABLY_NOT_FERTILE
								: (daysBetween >= fertileStart
										&& daysBetween <= fertileEnd ? DayFertility.FERTILE
										: DayFertility.NOT_FERTILE);
	}

}
