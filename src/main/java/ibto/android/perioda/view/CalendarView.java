/*
 * Draws one week row of seven day cells, coloured by cycle fertility and marked with icons.
 * setCalendarData caches each day's number, weekday and flags from a start date. onDraw recomputes
 * the bounds, then walks a copy of that date, asking the activity's CycleCalculator for each day's
 * type and the activity's day parameters for icons. Only days in the activity's current month get
 * a cell drawn. A touch records the cell index, selects an in-month date in the activity, and on
 * release notifies the listener, which is the activity itself.
 */
package ibto.android.perioda.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import ibto.android.perioda.CalendarActivity;
import ibto.android.perioda.R;
import ibto.android.perioda.cycle.CycleCalculator;
import ibto.android.perioda.cycle.DayFertility;
import ibto.android.perioda.model.DayParameters;
import ibto.android.perioda.util.CalendarUtils;

import java.util.Calendar;

public class CalendarView extends View {

	private static final Typeface digitTypeface = Typeface.create(
			Typeface.MONOSPACE, Typeface.NORMAL);
	private static final Typeface headerTypeface = Typeface.create(
			Typeface.MONOSPACE, Typeface.NORMAL);
	/**
	 * Cell index 0..6 of the last touch, not a Calendar weekday constant. It drives the pressed
	 * highlight in onDraw and is returned by getDayOfWeek.
	 */
	private int dayOfWeek;
	private Rect textBounds = new Rect();
	/**
	 * Indexed with Monday as 0 and Sunday as 6. It is replaced by the resource array only when the
	 * header is shown.
	 */
	private String[] dayNames = new String[10];
	private RectF headerRect = new RectF();
	private RectF cellRect = new RectF();
	protected Paint paint = null;

	protected CalendarClickListener listener = null;

	private boolean showHeader = false;

	private LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

	// these arrays cache data about each day
	private int[] dayOfWeeks = new int[7];
	/**
	 * dayOfMonths holds each cell's DAY_OF_MONTH. dayOfWeeks is filled only when the header is
	 * shown. In dayFlags, bit 0x01 is today, 0x04 is the shown month, and 0x02 is read as
	 * hasEvents, though setCalendarData sets only 0x01 and 0x04.
	 */
	private int[] dayOfMonths = new int[7];

	// each byte represents single boolean flag for items of the day like
	// is_today
	private byte[] dayFlags = new byte[7];

	// height of the header with the day names text
	private float headerHeight = 0;

	private float leftMargin = 0;
	private float cellWidth = 0;

	private boolean pressed = false;
	/**
	 * First day of the row. setCalendarData restores it after walking the week, and
	 * getWeekStartDate hands out this same instance.
	 */
	private Calendar weekStart = Calendar.getInstance();

	CycleCalculator cycleCalculator;
	private CalendarActivity activity;

	private Paint iconPaint;
	private Matrix iconMatrix;

	private Bitmap heartIcon;
	private Bitmap clinicIcon;
	private Bitmap pillIcon;
	/**
	 * Read once at construction; only days of this month are drawn or selectable.
	 */
	private int currentMonth;

	/**
	 * The activity is stored as both data source and listener. Its calculator may be null, in
	 * which case every day draws as UNKNOWN.
	 */
	public CalendarView(Context context, float headerHeight,
			CalendarActivity activity) {
		super(context);
		this.headerHeight = headerHeight;
		this.cycleCalculator = activity.getCycleCalculator();
		this.activity = activity;
		this.listener = activity;
		paint = new Paint();

		setFocusable(true);
		setLayoutParams(layoutParams);

		iconPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		iconMatrix = new Matrix();

		heartIcon = BitmapFactory.decodeResource(getResources(),
				R.drawable.hearts);
		clinicIcon = BitmapFactory.decodeResource(getResources(),
				R.drawable.clinic);
		pillIcon = BitmapFactory.decodeResource(getResources(),
				R.drawable.pill_icon);
		currentMonth = activity.getCurrentMonth();

	}

	/** Converts an x coordinate to the index of the day cell under it. */
	private int xToDayIndex(float x) {
		// Subtracts a 2 px border, then truncates. For example, cellWidth 40 and x 85 give 83 / 40
		// = 2. The result is not clamped, so x past the row gives 7 or more.
		return (int) ((x - 2) / cellWidth);
	}

	private void positionIcon(int number) {
		// All three icons are scaled from the heart bitmap's size to a width of cellWidth / 2.8. A
		// 56 px cell gives a 20 px icon with a 5.6 px border. Slot 1 is bottom-left, 2 is top-left
		// and 3 is top-right; any other number leaves only the scale.
		float cellWidth = cellRect.right - cellRect.left;
		float iconWidth = cellWidth / 2.8f;

		float scaleFactor = iconWidth / heartIcon.getWidth();
		float iconHeight = heartIcon.getHeight() * scaleFactor;
		float border = cellWidth / 10;

		iconMatrix.reset();
		iconMatrix.setScale(scaleFactor, scaleFactor);
		if (number == 1)
			iconMatrix.postTranslate(cellRect.left + border, cellRect.bottom
					- iconHeight - border);
		else if (number == 2)
			iconMatrix.postTranslate(cellRect.left + border, cellRect.top
					+ border);
		else if (number == 3) {
			iconMatrix.postTranslate(cellRect.right - iconWidth - border,
					cellRect.top + border);
		}
	}

	/** Draw day names as column headers */
	private void drawHeaderLabel(Canvas canvas, int i, boolean isToday,
			boolean hasEvents) {

		// Only drawn when setCalendarData was called with showHeader true.
		if (!showHeader)
			return;

		// draw the darker square at the top
		paint.setColor(getResources().getColor(R.color.calendarHeaderBg));
		canvas.drawRect(headerRect, paint);

		// draw text
		paint.setTypeface(null);
		paint.setTextSize(11);
		paint.setAntiAlias(true);
		paint.setFakeBoldText(true);
		paint.setColor(getResources().getColor(R.color.calendarHeaderText));
		int textHeight = (int) getTextHeight();
		// Monday maps to 0 and Sunday, the lowest Calendar weekday, maps to 6.
		int dayOfWeek = dayOfWeeks[i] > Calendar.SUNDAY ? dayOfWeeks[i] - Calendar.MONDAY : 6;
		String dayDisplayName = dayNames[dayOfWeek];
		int width = (int) headerRect.width();
		int textWidth = (int) paint.measureText(dayDisplayName);
		// Centres the label by halving both widths with a shift. The baseline sits one text height
		// plus 2 px below the header top.
		canvas.drawText(dayDisplayName, (int) headerRect.left + (width >> 1)
				- (textWidth >> 1), textHeight + headerRect.top + 2, paint);

	}

	/** Draw day cell background */
	private void drawCellBackground(Canvas canvas, boolean isPressed,
			boolean isToday, DayFertility fertility) {

		// A pressed cell overrides the fertility colour.
		if (isPressed) {
			paint.setColor(getResources().getColor(R.color.calendarClickedCellBg));
		} else if (DayFertility.OVULATION_DAY.equals(fertility)
				|| DayFertility.FERTILE.equals(fertility)) {
			paint.setColor(getResources().getColor(R.color.calendarFertileCellBg));
		} else if (DayFertility.PROBABLY_NOT_FERTILE.equals(fertility)
				|| DayFertility.MENSTRUAL_FIRST_DAY.equals(fertility)) {
			paint.setColor(getResources().getColor(R.color.calendarProbablyNotFertileCellBg));
		} else if (DayFertility.NOT_FERTILE.equals(fertility)) {
			paint.setColor(getResources().getColor(R.color.calendarNotFertileCellBg));
		} else {
			paint.setColor(getResources().getColor(R.color.calendarUnknownCellBg));
		}

		canvas.drawRect(cellRect, paint);
	}

	/** Calculate horizontal bounds of a cell with given index */
	private void setCellRect(RectF r, int i) {
		// Only horizontal bounds are set, leaving a 1 px gap on each side. With cellWidth 40 and i
		// = 2, left is 81 and right is 119. Vertical bounds come from computeBounds.
		r.left = leftMargin + 1 + i * cellWidth;
		r.right = (r.left + cellWidth) - 1 - 1;
	}

	/** Compute all rectangle boundaries in respect to this view dimensions */
	private void computeBounds() {
		// Removes the left margin and a 1 px border on each side, then splits the width by 7. A
		// 282 px view gives 40 px cells.
		cellWidth = (getWidth() - leftMargin - 1 - 1) / 7.f;
		// header
		if (headerHeight != 0) {
			headerRect.top = 1;
			headerRect.left = leftMargin + 1;
			headerRect.right = getWidth() - 1;
			headerRect.bottom = headerRect.top + headerHeight - 1 - 1;
		}

		// Starts as the whole row below the header; setCellRect then narrows it to one cell at a
		// time.
		cellRect.set(leftMargin + 1, headerHeight + 1, getWidth() - 1,
				getHeight() - 1);
	}

	/**
	 * Notify listener of the new selected day.
	 */
	public void dispatchSelection() {
		if (listener != null)
			listener.onCalendarClick(this);
	}

	public void setCellSize(float cellWidth, float cellHeight) {
		// Writes into the params object installed in the constructor rather than creating a new
		// one.
		layoutParams.width = (int) cellWidth;
		layoutParams.height = (int) cellHeight;
	}

	/**
	 * Uses the same settings as drawHeaderLabel, size 11 and fake bold, so the measured height
	 * matches the drawn label. It adds 4 + 4 padding and 1 + 1 border. The passed paint is left
	 * modified.
	 */
	public static float measureHeaderHeight(Paint paint) {
		paint.setTypeface(null);
		paint.setTextSize(11);
		paint.setFakeBoldText(true);

		return -paint.ascent() + paint.descent() + 4 + 4 + 1 + 1;
	}

	public void drawDayNumber(Canvas canvas, int number, boolean enabled,
			boolean is_today, DayFertility dayType) {
		String txt = Integer.toString(number);

		// The paint is shared by every draw helper, so each helper resets the state it depends on.
		paint.setTypeface(null);
		paint.setAntiAlias(true);
		paint.setShader(null);
		paint.setFakeBoldText(true);

		paint.setAlpha(255);
		paint.setUnderlineText(false);

		// A third of the cell height, capped at 20. A 45 px cell gives 15; today is drawn bold at
		// one size larger.
		float textSize = (int) cellRect.height() / 3.0f;
		if (textSize > 20)
			textSize = 20;
		paint.setTextSize(textSize);
		if (is_today) {
			paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			paint.setTextSize(textSize + 1);
		}

		float text_width = paint.measureText(txt);
		// Right-aligns the number 6 px inside the cell's right edge.
		int x = (int) cellRect.right - (int) text_width - 4;
		x -= 2;
		// Since -ascent minus textHeight equals -descent, the baseline lands at bottom - descent -
		// 4, then 1 px lower in drawText.
		int y = ((int) cellRect.bottom + (int) -paint.ascent() - (int) getTextHeight() - 4);

		if (DayFertility.PROBABLY_NOT_FERTILE.equals(dayType)
				|| DayFertility.MENSTRUAL_FIRST_DAY.equals(dayType))
			paint.setColor(getResources().getColor(R.color.calendarProbablyNotFertileCellText));
		else
			paint.setColor(getResources().getColor(R.color.calendarCellText));

		canvas.drawText(txt, x, y + 1, paint);

		paint.setUnderlineText(false);
		paint.setTypeface(digitTypeface);

		if (is_today) {
			paint.setColor(getResources().getColor(R.color.calendarTodayIndicator));
			// The today marker is an L at the bottom-right corner. Its arms are height/8 long and
			// height/20 thick, so an 80 px cell gives 10 px arms, 4 px thick.
			float line_len = (int) cellRect.height() / 8.0f;
			float line_width = (int) cellRect.height() / 20.0f;
			paint.setColor(getResources().getColor(R.color.calendarTodayIndicator));
			paint.setStrokeWidth(line_width);
			paint.setStrokeCap(Paint.Cap.ROUND);
			canvas.drawLine(cellRect.right - line_width - line_len,
					cellRect.bottom - line_width, cellRect.right - line_width,
					cellRect.bottom - line_width, paint);
			canvas.drawLine(cellRect.right - line_width, cellRect.bottom
					- line_width, cellRect.right - line_width, cellRect.bottom
					- line_width - line_len, paint);
		}

	}

	/**
	 * Walks seven days from startDate to cache the day number, weekday and flags. Bit 0x04 is set
	 * when the month equals shownMonth, and bit 0x01 marks today.
	 */
	public void setCalendarData(boolean showHeader, Calendar startDate,
			int shownMonth, Calendar today) {
		this.showHeader = showHeader;
		// Copies the time into the owned weekStart instead of keeping the caller's Calendar, which
		// is then walked forward.
		this.weekStart.setTimeInMillis(startDate.getTimeInMillis());

		int todayYear = today.get(Calendar.YEAR);
		int todayMonth = today.get(Calendar.MONTH);
		int todayDay = today.get(Calendar.DAY_OF_MONTH);

		if (showHeader) {
			dayNames = getResources().getStringArray(R.array.days);
		}

		for (int i = 0; i < 7; i++) {
			int year = weekStart.get(Calendar.YEAR);
			int month = weekStart.get(Calendar.MONTH);
			int day = weekStart.get(Calendar.DAY_OF_MONTH);
			int dayOfWeek = weekStart.get(Calendar.DAY_OF_WEEK);

			byte flags = 0;
			// Compares the month only, so a same-numbered month of another year also sets 0x04.
			boolean thisMonth = (month == shownMonth);
			boolean is_today = (year == todayYear && month == todayMonth && day == todayDay);
			flags |= (thisMonth ? 0x04 : 0);
			flags |= (is_today ? 0x01 : 0);
			dayFlags[i] = flags;

			dayOfMonths[i] = day;
			if (this.showHeader)
				dayOfWeeks[i] = dayOfWeek;

			weekStart.add(Calendar.DAY_OF_YEAR, 1);
		}

		// Rewinds after the seven add calls so onDraw and touch handling start from the first day.
		weekStart.setTimeInMillis(startDate.getTimeInMillis());
	}

	public int getDayOfWeek() {
		return dayOfWeek;
	}

	/**
	 * Depends on the paint's current text size, so the result follows whichever size was set last.
	 */
	public float getTextHeight() {
		return (-paint.ascent() + paint.descent());
	}

	public Calendar getWeekStartDate() {
		return weekStart;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		computeBounds();

		// Works on a clone so that normalize and the daily add calls leave weekStart unchanged.
		Calendar cloneDate = (Calendar) weekStart.clone();
		CalendarUtils.normalize(cloneDate);


		// A quarter of the cell height, capped at 14. It is set on the paint after each day number
		// is drawn.
		float defaultDayTextSize = (int) cellRect.height() / 4.0f;
		if (defaultDayTextSize > 14)
			defaultDayTextSize = 14;

		for (int i = 0; i < 7; i++) {
			int day = dayOfMonths[i];
			boolean is_pressed = (i == dayOfWeek && pressed);
			byte mask = dayFlags[i];
			boolean is_today = (mask & 0x01) != 0;
			boolean hasEvents = (mask & 0x02) != 0;
			boolean enabled = (mask & 0x04) != 0;
			DayFertility dayType;
			// The day type is computed for every cell, including days outside the current month
			// that are not drawn.
			if (cycleCalculator != null)
				dayType = cycleCalculator.getDayType(cloneDate);
			else
				dayType = DayFertility.UNKNOWN;

			setCellRect(headerRect, i);
			drawHeaderLabel(canvas, i, is_today, hasEvents);
			// Out-of-month cells get no background, number or icons, but the date still advances
			// so later cells stay aligned with their index.
			if (cloneDate.get(Calendar.MONTH) != currentMonth) {
				cloneDate.add(Calendar.DATE, 1);
			} else {
				setCellRect(cellRect, i);
				drawCellBackground(canvas, is_pressed, is_today, dayType);
				drawDayNumber(canvas, day, enabled, is_today, dayType);
				paint.setTextSize(defaultDayTextSize);
				paint.setTypeface(headerTypeface);
				// The lookup key is the normalized clone's millis, so a stored key matches only if
				// it was built the same way.
				if (activity.getDayParameters().containsKey(cloneDate.getTimeInMillis())) {
					DayParameters param = activity.getDayParameters().get(
							cloneDate.getTimeInMillis());
					// Icon bits are 1 for heart, 2 for pill and 4 for clinic. Each drawn icon
					// takes the next slot, so bits 2 and 4 alone place the pill bottom-left and
					// the clinic top-left.
					int index = 1;
					if (param.getIcon() > 0) {
						if ((param.getIcon() & 1) != 0) {
							positionIcon(index);
							canvas.drawBitmap(heartIcon, iconMatrix, iconPaint);
							index++;
						}
						if ((param.getIcon() & 2) != 0) {
							positionIcon(index);
							canvas.drawBitmap(pillIcon, iconMatrix, iconPaint);
							index++;
						}
						if ((param.getIcon() & 4) != 0) {
							positionIcon(index);
							canvas.drawBitmap(clinicIcon, iconMatrix, iconPaint);
							index++;
						}
					}
				}
				cloneDate.add(Calendar.DATE, 1);
			}

		}
	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction,
			Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		// Redraws so that a focus change is reflected on screen.
		invalidate();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The super result is returned unchanged. Centre and Enter still notify the listener
		// whatever it was.
		boolean underlying = super.onKeyDown(keyCode, event);

		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
				|| keyCode == KeyEvent.KEYCODE_ENTER) {
			dispatchSelection();
		}
		return underlying;
	}

	@Override
	public boolean onTouchEvent(MotionEvent evt) {
		boolean event_handled = false;

		if (evt.getAction() == MotionEvent.ACTION_DOWN) {
			pressed = true;
			invalidate();

			Resources r = this.getResources();
			// Uses screen coordinates from getRawX less 10 dp. The index therefore assumes the row
			// starts about 10 dp from the left edge of the screen.
			int offset = (int) TypedValue
					.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
							r.getDisplayMetrics());
			dayOfWeek = xToDayIndex(evt.getRawX() - offset);

			Calendar newCal = (Calendar) weekStart.clone();

			// dayOfWeek is updated for the highlight even when the target date is outside the
			// current month; only in-month dates are passed to selectDate.
			newCal.add(Calendar.DATE, dayOfWeek);
			if (newCal.get(Calendar.MONTH) == currentMonth)
				activity.selectDate(newCal.getTimeInMillis());

			event_handled = true;
		}
		if (evt.getAction() == MotionEvent.ACTION_CANCEL) {
			pressed = false;
			invalidate();
			event_handled = true;
		}
		// Release clears the highlight and notifies the listener, even when the touched cell was
		// outside the current month.
		if (evt.getAction() == MotionEvent.ACTION_UP) {
			pressed = false;
			invalidate();
			dispatchSelection();
			return true;
		}
		return event_handled;
	}
}
