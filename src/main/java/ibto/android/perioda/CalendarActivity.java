/*
 * Shows one month as stacked week rows and records cycle and day data through two dialog forms.
 * onCreate opens the DAO, selects the current moment and calls showMonth. showMonth reads the
 * month's cycle parameters into a CycleCalculator, or null when none are stored, and the month's
 * day records into a map keyed by timestamp, then rebuilds every row. The month button opens the
 * month form, and a calendar click opens the day form for selectedDate. Both forms go through
 * showForm, which closes the dialog and calls showMonth again only after a save is accepted.
 */
package ibto.android.perioda;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Toast;

import ibto.android.perioda.cycle.CycleCalculator;
import ibto.android.perioda.database.ParamsDao;
import ibto.android.perioda.model.DayParameters;
import ibto.android.perioda.model.MonthParameters;
import ibto.android.perioda.view.CalendarClickListener;
import ibto.android.perioda.view.CalendarView;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Shows the month of today as one CalendarView row per week, Monday first, and opens the forms
 * that record the month's cycle and a day's parameters.
 */
public class CalendarActivity extends Activity implements CalendarClickListener {

	/**
	 * Opened in onCreate before any query and closed in onDestroy; every read and save in between
	 * goes through this instance.
	 */
	private ParamsDao dao;
	/**
	 * Set when the activity is created. The shown code only reads or clones it, so the shown month
	 * is always that month, and its time of day carries into every clone.
	 */
	private final Calendar shownMonth = Calendar.getInstance();
	/**
	 * Keeps the full time given to selectDate, not just the day; the day form loads and saves by
	 * it.
	 */
	private final Calendar selectedDate = Calendar.getInstance();
	/**
	 * Null when the shown month has no stored MonthParameters, so callers of getCycleCalculator
	 * must allow for null.
	 */
	private CycleCalculator cycleCalculator;
	/**
	 * Refilled in place by showMonth, so a reference taken from getDayParameters sees each reload.
	 */
	private Map<Long, DayParameters> dayParameters = new HashMap<Long, DayParameters>();
	private LinearLayout rows;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendar);
		rows = (LinearLayout) findViewById(R.id.rows);
		findViewById(R.id.month_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showMonthForm();
			}
		});
		// Must be open before showMonth, which queries it at once.
		dao = new ParamsDao(this).open();
		selectDate(System.currentTimeMillis());
		showMonth();
	}

	@Override
	protected void onDestroy() {
		dao.close();
		super.onDestroy();
	}

	public int getCurrentMonth() {
		return shownMonth.get(Calendar.MONTH);
	}

	public CycleCalculator getCycleCalculator() {
		return cycleCalculator;
	}

	public Map<Long, DayParameters> getDayParameters() {
		return dayParameters;
	}

	public void selectDate(long millis) {
		selectedDate.setTimeInMillis(millis);
	}

	/** Reads the shown month's data and builds its rows anew. */
	private void showMonth() {
		int year = shownMonth.get(Calendar.YEAR);
		int month = getCurrentMonth();
		MonthParameters monthParameters = dao.getMonthParameters(year, month);
		// The calculator gets only the period length and the stored first-day timestamp as a Date.
		cycleCalculator = monthParameters == null ? null : new CycleCalculator(
				monthParameters.getPeriodLength(), new Date(monthParameters.getFirstMenstruationDay()));

		// Only DAY_OF_MONTH is set, so first and last keep the current time of day; last lands on
		// the month's final day, e.g. the 30th of a 30-day month.
		Calendar first = (Calendar) shownMonth.clone();
		first.set(Calendar.DAY_OF_MONTH, 1);
		Calendar last = (Calendar) shownMonth.clone();
		last.set(Calendar.DAY_OF_MONTH, last.getActualMaximum(Calendar.DAY_OF_MONTH));
		// Emptied first so records from an earlier showMonth don't linger; records sharing a
		// timestamp leave only the last one read.
		dayParameters.clear();
		// Truncates first to the start of the 1st, where the rows' walk back to a Monday begins.
		for (DayParameters day : dao.getDayParametersBetween(first, last)) {
			dayParameters.put(day.getTimestamp(), day);
		}

		Calendar weekStart = (Calendar) first.clone();
		// Walks back from the 1st to the Monday of its week, possibly in the previous month; a
		// Thursday 1st goes back three days, and a Monday 1st stays put.
		while (weekStart.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
			weekStart.add(Calendar.DATE, -1);
		}
		View screen = (View) rows.getParent();
		// Cells are square: each row is a seventh of this width high, plus the header height on
		// the first row only.
		float width = getResources().getDisplayMetrics().widthPixels - screen.getPaddingLeft()
				- screen.getPaddingRight();
		float headerHeight = CalendarView.measureHeaderHeight(new Paint());
		rows.removeAllViews();
		boolean header = true;
		// Always builds at least one row and stops once the next Monday leaves the month. For a
		// 30-day month starting on a Thursday, rows start on the Monday three days before the 1st
		// and then on the 5th, 12th, 19th and 26th, which is five rows.
		do {
			CalendarView row = new CalendarView(this, header ? headerHeight : 0, this);
			row.setCalendarData(header, weekStart, month, Calendar.getInstance());
			row.setCellSize(width, width / 7 + (header ? headerHeight : 0));
			rows.addView(row);
			header = false;
			weekStart.add(Calendar.DATE, 7);
		} while (weekStart.get(Calendar.MONTH) == month);
	}

	/** Reads a whole number from the field, or shows a short message and gives null. */
	private Integer readNumber(EditText field, int min, int max) {
		try {
			int value = Integer.parseInt(field.getText().toString().trim());
			if (value >= min && value <= max) {
				return value;
			}
		} catch (NumberFormatException e) {
			// refused below
		}
		refuse();
		return null;
	}

	private boolean refuse() {
		Toast.makeText(this, R.string.invalid_number, Toast.LENGTH_SHORT).show();
		return false;
	}

	/** Shows the form and keeps it open while save refuses its fields. */
	private void showForm(String title, View form, final FormSave save) {
		// The positive button starts with a null listener, which the dialog would answer by
		// dismissing. It is replaced once show() has created the button, so a refused save keeps
		// the form and its text.
		final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title).setView(form)
				.setPositiveButton(R.string.save, null).setNegativeButton(R.string.cancel, null).show();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (save.save()) {
					dialog.dismiss();
					// Rebuilds every row as new views so the saved data is read back from the DAO.
					showMonth();
				}
			}
		});
	}

	private interface FormSave {
		/** Saves the form's fields and tells whether they were accepted. */
		boolean save();
	}

	/** The form for the shown month's first menstruation day and period length. */
	private void showMonthForm() {
		final View form = getLayoutInflater().inflate(R.layout.month_form, null);
		final EditText firstDay = (EditText) form.findViewById(R.id.first_day);
		final EditText periodLength = (EditText) form.findViewById(R.id.period_length);
		// Read once when the form opens; the save reuses this object, so an existing month is
		// updated rather than added again.
		final MonthParameters stored = dao.getMonthParameters(shownMonth.get(Calendar.YEAR), getCurrentMonth());
		if (stored != null) {
			Calendar day = Calendar.getInstance();
			day.setTimeInMillis(stored.getFirstMenstruationDay());
			firstDay.setText(String.valueOf(day.get(Calendar.DAY_OF_MONTH)));
			periodLength.setText(String.valueOf(stored.getPeriodLength()));
		}
		showForm(getString(R.string.month_button), form, new FormSave() {
			public boolean save() {
				// Day must lie within the shown month, e.g. 1 to 30 in a 30-day month. Length must
				// be at least 1 and is read only after the day passes, so a bad form shows one
				// toast.
				Integer day = readNumber(firstDay, 1, shownMonth.getActualMaximum(Calendar.DAY_OF_MONTH));
				Integer length = day == null ? null : readNumber(periodLength, 1, Integer.MAX_VALUE);
				if (length == null) {
					return false;
				}
				MonthParameters monthParameters = stored != null ? stored : new MonthParameters();
				// Keeps the time of day the activity was created at; only the day of month
				// changes.
				Calendar date = (Calendar) shownMonth.clone();
				date.set(Calendar.DAY_OF_MONTH, day);
				monthParameters.setYear(date.get(Calendar.YEAR));
				monthParameters.setMonth(date.get(Calendar.MONTH));
				monthParameters.setFirstMenstruationDay(date.getTimeInMillis());
				monthParameters.setPeriodLength(length);
				dao.saveMonthParameters(monthParameters);
				return true;
			}
		});
	}

	/** Opens the day form for the selected day. */
	public void onCalendarClick(CalendarView calendarView) {
		showDayForm();
	}

	private void showDayForm() {
		final View form = getLayoutInflater().inflate(R.layout.day_form, null);
		final EditText temperature = (EditText) form.findViewById(R.id.temperature);
		final RadioButton fahrenheit = (RadioButton) form.findViewById(R.id.fahrenheit);
		// Each box is one bit of the icon by its position: heart 1, pill 2, clinic 4, so heart and
		// clinic give 5.
		final CheckBox[] marks = { (CheckBox) form.findViewById(R.id.heart),
				(CheckBox) form.findViewById(R.id.pill), (CheckBox) form.findViewById(R.id.clinic) };
		final EditText note = (EditText) form.findViewById(R.id.note);
		// Not cut to the start of the day; the saved timestamp keeps this time.
		final long day = selectedDate.getTimeInMillis();
		final DayParameters stored = dao.getDayParameters((Calendar) selectedDate.clone());
		if (stored != null) {
			// The stored temperature is shown in Celsius, whichever unit was typed.
			temperature.setText(String.valueOf(stored.getCelsius()));
			for (int i = 0; i < marks.length; i++) {
				marks[i].setChecked((stored.getIcon() & (1 << i)) != 0);
			}
			note.setText(stored.getNote());
		}
		showForm(DateFormat.getDateInstance().format(new Date(day)), form, new FormSave() {
			public boolean save() {
				float value;
				try {
					// Empty or non-numeric text is refused with the toast; the number's range
					// isn't checked.
					value = Float.parseFloat(temperature.getText().toString().trim());
				} catch (NumberFormatException e) {
					return refuse();
				}
				DayParameters dayParameters = stored != null ? stored : new DayParameters();
				dayParameters.setTimestamp(day);
				// Read in the checked unit, e.g. 98.6 with Fahrenheit reads back as 37 Celsius.
				dayParameters.setTemperature(value, fahrenheit.isChecked() ? "F" : "C");
				int icon = 0;
				for (int i = 0; i < marks.length; i++) {
					// Rebuilt from the boxes on each save, so unchecking a box clears its bit.
					icon |= marks[i].isChecked() ? 1 << i : 0;
				}
				dayParameters.setIcon(icon);
				dayParameters.setNote(note.getText().toString());
				dao.saveDayParameters(dayParameters);
				return true;
			}
		});
	}
}
