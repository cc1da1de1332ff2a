/*
 * Checks ParamsDao's day records against a real Robolectric database, opened before and closed
 * after each test. The tests show that a record is found by any time on its day but not on the
 * next day, that a second save updates it, and that a range query matches whole days from its
 * first to its last.
 */
package ibto.android.perioda.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import ibto.android.perioda.model.DayParameters;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ParamsDaoTest {

	private ParamsDao dao;

	@Before
	public void open() {
		dao = new ParamsDao(RuntimeEnvironment.getApplication()).open();
	}

	@After
	public void close() {
		dao.close();
	}

	private static Calendar at(int dayOfMonth, int hour) {
		Calendar calendar = Calendar.getInstance();
		// Cleared so every timestamp is exact to the hour, with no leftover seconds.
		calendar.clear();
		calendar.set(2026, Calendar.FEBRUARY, dayOfMonth, hour, 0);
		return calendar;
	}

	private DayParameters saveDay(int dayOfMonth, int hour, float celsius) {
		DayParameters day = new DayParameters();
		day.setTimestamp(at(dayOfMonth, hour).getTimeInMillis());
		day.setCelsius(celsius);
		day.setNote("");
		// The first save's return is taken as the new record's id.
		day.setId(dao.saveDayParameters(day));
		return day;
	}

	@Test
	public void daySavedOnceThenUpdatedIsFoundByAnyTimeOnIt() {
		DayParameters day = saveDay(10, 7, 36.6f);
		day.setTemperature(99.5f, "F");
		day.setIcon(3);
		day.setNote("cramps");
		// Saving a record that has an id is expected to return 1 and change it in place.
		assertEquals(1, dao.saveDayParameters(day));

		DayParameters found = dao.getDayParameters(at(10, 23));
		assertEquals(day.getId(), found.getId());
		assertEquals(37.5f, found.getCelsius(), 0.01f);
		// 99.5 Fahrenheit comes back as 37.5 Celsius.
		assertEquals(99.5f, found.getFahrenheit(), 0.01f);
		assertEquals(3, found.getIcon());
		assertEquals("cramps", found.getNote());
		assertEquals(1, dao.getDayParametersBetween(at(1, 0), at(28, 0)).size());
		assertNull(dao.getDayParameters(at(11, 7)));
	}

	@Test
	public void monthRangeHoldsItsFirstAndLastDayNotTheDaysAround() {
		saveDay(1, 0, 36.1f);
		saveDay(28, 22, 36.2f);
		// Day 0 rolls back to the last day of January and day 29 to the first of March, since
		// February here has 28 days.
		saveDay(0, 0, 36.3f);
		saveDay(29, 0, 36.4f);

		// A noon start and a midnight end still take in the records at 00:00 on the 1st and 22:00
		// on the 28th, but not the days just outside.
		List<?> days = dao.getDayParametersBetween(at(1, 12), at(28, 0));
		assertEquals(2, days.size());
	}
}
