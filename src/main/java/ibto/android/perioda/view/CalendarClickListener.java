/*
 * Callback a CalendarView invokes when a day cell is confirmed.
 */
package ibto.android.perioda.view;

public interface CalendarClickListener {

	void onCalendarClick(CalendarView calendarView);

}
