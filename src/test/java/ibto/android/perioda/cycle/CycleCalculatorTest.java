/*
 * Checks how CycleCalculator classes a date by its whole-day distance from the first menstruation
 * day. The cycle starts at 09:00 and the dates checked are at 15:00, so the time of day must not
 * shift the result. Offsets outside one cycle wrap around in both directions, and a
 * daylight-saving change must not lose a day.
 */
package ibto.android.perioda.cycle;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Calendar;
import java.util.TimeZone;

public class CycleCalculatorTest {

	private static Calendar day(int year, int month, int dayOfMonth, int hour) {
		Calendar calendar = Calendar.getInstance();
		// Clearing first leaves no seconds or milliseconds from now, so only the given fields
		// count.
		calendar.clear();
		calendar.set(year, month, dayOfMonth, hour, 0);
		return calendar;
	}

	private static DayFertility typeOf(CycleCalculator calculator, int offset) {
		Calendar date = day(2026, Calendar.MAY, 4, 15);
		date.add(Calendar.DATE, offset);
		return calculator.getDayType(date);
	}

	private static CycleCalculator cycle(int length) {
		return new CycleCalculator(length, day(2026, Calendar.MAY, 4, 9).getTime());
	}

	@Test
	public void classesEachDayOfOneCycle() {
		// For 28 days: offset 0 is the first day, 8 probably not fertile, 9 to 16 fertile with
		// ovulation at 13, and 17 to 27 not fertile. The 30-day cases move these bounds two days
		// later.
		CycleCalculator calculator = cycle(28);
		assertEquals(DayFertility.MENSTRUAL_FIRST_DAY, typeOf(calculator, 0));
		assertEquals(DayFertility.PROBABLY_NOT_FERTILE, typeOf(calculator, 8));
		assertEquals(DayFertility.FERTILE, typeOf(calculator, 9));
		assertEquals(DayFertility.OVULATION_DAY, typeOf(calculator, 13));
		assertEquals(DayFertility.FERTILE, typeOf(calculator, 16));
		assertEquals(DayFertility.NOT_FERTILE, typeOf(calculator, 17));
		assertEquals(DayFertility.NOT_FERTILE, typeOf(calculator, 27));
		assertEquals(DayFertility.PROBABLY_NOT_FERTILE, typeOf(cycle(30), 10));
		assertEquals(DayFertility.FERTILE, typeOf(cycle(30), 11));
		assertEquals(DayFertility.OVULATION_DAY, typeOf(cycle(30), 15));
	}

	@Test
	public void daysBeforeTheStartAndPastOneCycleRepeatIt() {
		CycleCalculator calculator = cycle(28);
		// Three days before the start is offset 25 of the previous cycle, and 30 is offset 2 of
		// the next.
		assertEquals(DayFertility.NOT_FERTILE, typeOf(calculator, -3));
		assertEquals(DayFertility.MENSTRUAL_FIRST_DAY, typeOf(calculator, -28));
		assertEquals(DayFertility.MENSTRUAL_FIRST_DAY, typeOf(calculator, 28));
		assertEquals(DayFertility.OVULATION_DAY, typeOf(calculator, 28 + 13));
		assertEquals(DayFertility.PROBABLY_NOT_FERTILE, typeOf(calculator, 30));
	}

	@Test
	public void countsWholeDaysAcrossADaylightSavingChange() {
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Warsaw"));
		try {
			// Clocks go forward on 29 March 2026: that day has 23 hours.
			CycleCalculator calculator = new CycleCalculator(28, day(2026, Calendar.MARCH, 16, 9).getTime());
			// Exactly 28 calendar days later, but an hour short of 28 times 24 hours, because one
			// day in between lasts 23 hours; the calculator must count calendar days.
			assertEquals(DayFertility.MENSTRUAL_FIRST_DAY, calculator.getDayType(day(2026, Calendar.APRIL, 13, 8)));
			assertEquals(DayFertility.OVULATION_DAY, calculator.getDayType(day(2026, Calendar.MARCH, 29, 20)));
		} finally {
			// Restores the default zone so other tests don't run in the changed one.
			TimeZone.setDefault(zone);
		}
	}
}
