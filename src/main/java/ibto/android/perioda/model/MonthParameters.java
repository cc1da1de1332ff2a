/*
 * Holds one month's cycle data: the month and year that act as its key, the first menstruation day
 * as epoch milliseconds, and the period length. ParamsDao stores and reads these fields as they
 * are, except that it truncates the first day with CalendarUtils.truncateToDay on save.
 */
package ibto.android.perioda.model;

public class MonthParameters {

	/**
	 * Null until the object is saved or read back; ParamsDao inserts a new row when it is null and
	 * updates that row otherwise.
	 */
	private Long id;

	/**
	 * month for parameters data block
	 */
	private int month;

	/**
	 * year for parameters data block
	 */
	private int year;

	/**
	 * first menstruation day for parameters data block
	 */
	private long firstMenstruationDay;

	/**
	 * length of menstruation period
	 */
	private int periodLength;

	public Long getId() {
		return id;
	}

	public void setMonth(int month) {
		this.month = month;
	}

	public void setFirstMenstruationDay(long firstMenstruationDay) {
		this.firstMenstruationDay = firstMenstruationDay;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public int getMonth() {
		return month;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public int getYear() {
		return year;
	}

	public void setPeriodLength(int periodLength) {
		this.periodLength = periodLength;
	}

	public long getFirstMenstruationDay() {
		return firstMenstruationDay;
	}

	public int getPeriodLength() {
		return periodLength;
	}

	@Override
	public String toString() {
		return "MonthParameters [id=" + id + ", month=" + month + ", year="
				+ year + ", firstMenstruationDay=" + firstMenstruationDay
				+ ", periodLength=" + periodLength + "]";
	}
}
