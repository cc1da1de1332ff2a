/*
 * Runs CalendarActivity under Robolectric with real drawing, so cell colours can be read from a
 * rendered bitmap. Each test starts with an empty database, seeds it through ParamsDao or the
 * forms, and checks the rows, the activity's getters and the database. Dialogs and taps only take
 * effect after the main looper is idled, which form, save and draw do. cellOf and row map a day of
 * this month to its cell and week row the way showMonth lays them out, with Monday first.
 */
package ibto.android.perioda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.TextView;

import ibto.android.perioda.cycle.DayFertility;
import ibto.android.perioda.database.ParamsDao;
import ibto.android.perioda.model.DayParameters;
import ibto.android.perioda.model.MonthParameters;
import ibto.android.perioda.util.CalendarUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CalendarActivityTest {

	/** The day of this month that the tests record: not today, so that a tap must select it. */
	private static final int DAY = Calendar.getInstance().get(Calendar.DAY_OF_MONTH) == 15 ? 14 : 15;

	private static Calendar recordedDay() {
		Calendar day = Calendar.getInstance();
		day.set(Calendar.DAY_OF_MONTH, DAY);
		CalendarUtils.truncateToDay(day);
		return day;
	}

	/** Days from the Monday that starts the first row to the given day of this month. */
	private static int cellOf(int dayOfMonth) {
		Calendar first = Calendar.getInstance();
		first.set(Calendar.DAY_OF_MONTH, 1);
		// Adding 5 modulo 7 turns Monday into 0 and Sunday into 6. A Wednesday 1st sits in column
		// 2, so day 10 is cell 11: second row, fifth column.
		return (first.get(Calendar.DAY_OF_WEEK) + 5) % 7 + dayOfMonth - 1;
	}

	private static View row(CalendarActivity activity, int cell) {
		return ((LinearLayout) activity.findViewById(R.id.rows)).getChildAt(cell / 7);
	}

	/** Draws the screen as the system does before a user can touch it, and gives its pixels. */
	private static Bitmap draw(CalendarActivity activity) {
		// Runs the pending layout first so the decor view has a size to draw at.
		shadowOf(Looper.getMainLooper()).idle();
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** The colour near the bottom left corner of the day's cell, clear of its number and icons. */
	private static int cellColour(CalendarActivity activity, Bitmap screen, int dayOfMonth) {
		View row = row(activity, cellOf(dayOfMonth));
		int[] at = new int[2];
		row.getLocationInWindow(at);
		// Splits the row's width less two into seven columns and reads two pixels in from a
		// column's left edge and four above the row's bottom.
		int x = at[0] + 2 + (cellOf(dayOfMonth) % 7) * (row.getWidth() - 2) / 7 + 2;
		return screen.getPixel(x, at[1] + row.getHeight() - 4);
	}

	private static AlertDialog form() {
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void type(AlertDialog form, int field, String text) {
		((TextView) form.findViewById(field)).setText(text);
	}

	private static void save(AlertDialog form) {
		// The click reaches the listener that showForm installed, so a refused form stays open.
		form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int colour(int id) {
		return RuntimeEnvironment.getApplication().getColor(id);
	}

	@Test
	public void storedMonthAndDaysReachTheRows() {
		Calendar today = Calendar.getInstance();
		ParamsDao dao = new ParamsDao(RuntimeEnvironment.getApplication()).open();
		MonthParameters month = new MonthParameters();
		month.setYear(today.get(Calendar.YEAR));
		month.setMonth(today.get(Calendar.MONTH));
		month.setFirstMenstruationDay(recordedDay().getTimeInMillis());
		month.setPeriodLength(28);
		dao.saveMonthParameters(month);
		DayParameters day = new DayParameters();
		// Saved five seconds into the day. The lookup by the day's start below passes only if the
		// timestamp is read back cut to the start of the day.
		day.setTimestamp(recordedDay().getTimeInMillis() + 5000);
		day.setIcon(1);
		day.setNote("");
		dao.saveDayParameters(day);
		dao.close();

		CalendarActivity activity = Robolectric.setupActivity(CalendarActivity.class);
		LinearLayout rows = activity.findViewById(R.id.rows);
		// One row per week the month touches: the last day's cell divided by seven, plus one.
		assertEquals(cellOf(today.getActualMaximum(Calendar.DAY_OF_MONTH)) / 7 + 1, rows.getChildCount());
		// Only the first row carries the header, so it is the taller one.
		assertTrue(rows.getChildAt(0).getHeight() > rows.getChildAt(1).getHeight());
		assertEquals(1, activity.getDayParameters().get(recordedDay().getTimeInMillis()).getIcon());

		Bitmap screen = draw(activity);
		// The first menstruation day is drawn in the probably-not-fertile colour, and nine days
		// later, a fertile offset in a 28-day cycle, in the fertile colour.
		assertEquals(colour(R.color.calendarProbablyNotFertileCellBg), cellColour(activity, screen, DAY));
		assertEquals(colour(R.color.calendarFertileCellBg), cellColour(activity, screen, DAY + 9));
	}

	@Test
	public void withNoMonthStoredDaysAreReadableOnTheirOwnColour() {
		CalendarActivity activity = Robolectric.setupActivity(CalendarActivity.class);
		assertNull(activity.getCycleCalculator());
		assertEquals(colour(R.color.calendarUnknownCellBg), cellColour(activity, draw(activity), 1));
	}

	@Test
	public void monthFormSavesTheCycleAndRecolours() {
		CalendarActivity activity = Robolectric.setupActivity(CalendarActivity.class);
		View firstRow = row(activity, 0);
		activity.findViewById(R.id.month_button).performClick();
		AlertDialog form = form();
		type(form, R.id.first_day, String.valueOf(DAY));
		type(form, R.id.period_length, "28");
		save(form);
		assertFalse(form.isShowing());
		// A different view at index 0 shows the save made showMonth rebuild the rows.
		assertNotSame(firstRow, row(activity, 0));
		assertEquals(DayFertility.MENSTRUAL_FIRST_DAY, activity.getCycleCalculator().getDayType(recordedDay()));

		activity.findViewById(R.id.month_button).performClick();
		form = form();
		// The stored first day is read back into the field when the form reopens.
		assertEquals(String.valueOf(DAY), ((TextView) form.findViewById(R.id.first_day)).getText().toString());
		type(form, R.id.period_length, "30");
		save(form);
		Calendar ovulation = recordedDay();
		ovulation.add(Calendar.DATE, 15);
		// With 30 days, ovulation falls 15 days after the first day, two days later than with 28.
		assertEquals(DayFertility.OVULATION_DAY, activity.getCycleCalculator().getDayType(ovulation));
		SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("database.db").getPath(), null, 0);
		// One row after two saves: the second save updated the month loaded into the form.
		assertEquals(1, DatabaseUtils.queryNumEntries(db, "monthparams"));
		db.close();
	}

	@Test
	public void emptyMonthFieldSavesNothing() {
		CalendarActivity activity = Robolectric.setupActivity(CalendarActivity.class);
		activity.findViewById(R.id.month_button).performClick();
		AlertDialog form = form();
		type(form, R.id.first_day, String.valueOf(DAY));
		// Period length stays empty, so readNumber refuses it and nothing is saved.
		save(form);
		assertTrue(form.isShowing());
		assertEquals(activity.getString(R.string.invalid_number), ShadowToast.getTextOfLatestToast());
		assertNull(activity.getCycleCalculator());
	}

	@Test
	public void tappedDayIsRecordedKeptAndUpdated() {
		ActivityController<CalendarActivity> controller = Robolectric.buildActivity(CalendarActivity.class).setup();
		CalendarActivity activity = controller.get();
		draw(activity);
		View row = row(activity, cellOf(DAY));
		float x = 10 + 2 + (cellOf(DAY) % 7 + 0.5f) * (row.getWidth() - 2) / 7;
		row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 5, 0));
		// This form is for DAY only if the tap selected it, since onCreate selected today.
		AlertDialog form = form();
		type(form, R.id.temperature, "98.6");
		((Checkable) form.findViewById(R.id.fahrenheit)).setChecked(true);
		((Checkable) form.findViewById(R.id.heart)).setChecked(true);
		((Checkable) form.findViewById(R.id.clinic)).setChecked(true);
		type(form, R.id.note, "headache");
		save(form);
		DayParameters shown = activity.getDayParameters().get(recordedDay().getTimeInMillis());
		assertEquals(37f, shown.getCelsius(), 0.01f);
		assertEquals(98.6f, shown.getFahrenheit(), 0.01f);
		// Heart is bit 1 and clinic is bit 4, giving 5.
		assertEquals(5, shown.getIcon());
		assertEquals("headache", shown.getNote());
		// Destroying closes the DAO, so the next activity reads the record back from the database.
		controller.pause().stop().destroy();

		activity = Robolectric.setupActivity(CalendarActivity.class);
		assertEquals(5, activity.getDayParameters().get(recordedDay().getTimeInMillis()).getIcon());
		// Selects an hour into the day, so the record must be found by any time of the day; Enter
		// on a row is expected to open the form.
		activity.selectDate(recordedDay().getTimeInMillis() + 3600000);
		row(activity, 0).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		form = form();
		// Kept in Celsius, so the field shows 37.0 though 98.6 Fahrenheit was typed.
		assertEquals("37.0", ((TextView) form.findViewById(R.id.temperature)).getText().toString());
		assertTrue(((Checkable) form.findViewById(R.id.clinic)).isChecked());
		type(form, R.id.temperature, "36.5");
		save(form);
		DayParameters updated = activity.getDayParameters().get(recordedDay().getTimeInMillis());
		// Same id: the save updated the loaded record instead of inserting another.
		assertEquals(shown.getId(), updated.getId());
		assertEquals(36.5f, updated.getCelsius(), 0.01f);
		assertEquals("headache", updated.getNote());
	}

	@Test
	public void emptyTemperatureSavesNothing() {
		CalendarActivity activity = Robolectric.setupActivity(CalendarActivity.class);
		// Opens the form for the selected date, today, without a tap.
		row(activity, 0).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
		AlertDialog form = form();
		save(form);
		assertTrue(form.isShowing());
		assertEquals(activity.getString(R.string.invalid_number), ShadowToast.getTextOfLatestToast());
		// Empty, since the database starts empty and the refused save wrote nothing.
		assertTrue(activity.getDayParameters().isEmpty());
	}
}
