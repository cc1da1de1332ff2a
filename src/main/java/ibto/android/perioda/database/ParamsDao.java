/*
 * Reads and writes day and month records in the SQLite tables that DatabaseHelper defines, and
 * maps cursor rows to DayParameters and MonthParameters. open must be called first, because it
 * loads the writable database into the db field that every query and save uses; close releases it.
 * A save updates when the object already has an id and inserts when it does not. Day dates pass
 * through CalendarUtils.truncateToDay both when saved and when looked up, so the stored value and
 * the lookup value are processed the same way before they are compared.
 */
package ibto.android.perioda.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import ibto.android.perioda.util.CalendarUtils;
import ibto.android.perioda.model.DayParameters;
import ibto.android.perioda.model.MonthParameters;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ParamsDao {

	private static final String TAG = ParamsDao.class.toString();
	private final Context context;

	private DatabaseHelper helper;
	private SQLiteDatabase db;
	
	private String[] dayColumns = { "_id", "date", "temperature", "temperaturef", "icon", "note" };
	private String[] monthColumns = { "_id", "month", "year", "firstmenstruationday", "periodlength" };
	
	public ParamsDao(Context context) {
		this.context = context;
		// Version 4 is what DatabaseHelper compares with the stored version; changing it runs
		// onUpgrade, which drops all data.
		helper = new DatabaseHelper(context, "database.db", null, 4);
	}

	private DayParameters toDayParameters(Cursor cursor) {
		DayParameters dayParameters = new DayParameters();
		dayParameters.setId(cursor.getLong(cursor.getColumnIndex("_id")));
		dayParameters.setTimestamp(cursor.getLong(cursor.getColumnIndex("date")));
		dayParameters.setCelsius(cursor.getFloat(cursor.getColumnIndex("temperature")));
		// setCelsius and setFahrenheit each recompute the other scale, so this second call wins
		// and celsius ends up derived from the stored fahrenheit; for example, 98.6 gives about
		// 37.0.
		dayParameters.setFahrenheit(cursor.getFloat(cursor.getColumnIndex("temperaturef")));
		dayParameters.setIcon(cursor.getInt(cursor.getColumnIndex("icon")));
		dayParameters.setNote(cursor.getString(cursor.getColumnIndex("note")));

		return dayParameters;
	}
	
	private MonthParameters toMonthParameters(Cursor cursor) {
		MonthParameters monthParameters = new MonthParameters();
		monthParameters.setId(cursor.getLong(cursor.getColumnIndex("_id")));
		monthParameters.setMonth(cursor.getInt(cursor.getColumnIndex("month")));
		monthParameters.setYear(cursor.getInt(cursor.getColumnIndex("year")));
		monthParameters.setFirstMenstruationDay(cursor.getLong(cursor.getColumnIndex("firstmenstruationday")));
		monthParameters.setPeriodLength(cursor.getInt(cursor.getColumnIndex("periodlength")));

		return monthParameters;
	}

	public long saveDayParameters(DayParameters dayParameters) {
		Calendar timestampDate = Calendar.getInstance();
		timestampDate.setTimeInMillis(dayParameters.getTimestamp());
		CalendarUtils.truncateToDay(timestampDate);
		
		ContentValues values = new ContentValues();
		values.put("date", timestampDate.getTimeInMillis());
		values.put("temperature", dayParameters.getCelsius());
		values.put("temperaturef", dayParameters.getFahrenheit());
		values.put("icon", dayParameters.getIcon());
		values.put("note", dayParameters.getNote());

		// The result means different things in each branch: update returns the number of rows
		// changed (0 if the id no longer exists), while insert returns the new row id, or -1 on
		// failure.
		long ret;
		if (dayParameters.getId() != null) {
			Log.d(TAG, "ID found, updating " + dayParameters.getId());
			ret = db.update("dayparams", values, "_id=" + dayParameters.getId(), null);
		} else {
			Log.d(TAG, "ID not found, inserting " + dayParameters.getId());
			ret = db.insert("dayparams", null, values);
		}
		return ret;
	}

	public long saveMonthParameters(MonthParameters monthParameters) {
		Calendar firstMenstruationDate = Calendar.getInstance();
		firstMenstruationDate.setTimeInMillis(monthParameters.getFirstMenstruationDay());
		CalendarUtils.truncateToDay(firstMenstruationDate);
		
		ContentValues values = new ContentValues();
		values.put("month", monthParameters.getMonth());
		values.put("year", monthParameters.getYear());
		values.put("firstmenstruationday", firstMenstruationDate.getTimeInMillis());
		values.put("periodlength", monthParameters.getPeriodLength());

		long ret;

		if (monthParameters.getId() != null) {
			Log.d(TAG, "ID found, updating " + monthParameters.getId());
			System.out.println("**** DB UPDATE MONTH PARAMS: " + monthParameters);
			ret = db.update("monthparams", values, "_id=" + monthParameters.getId(), null);
		} else {
			System.out.println("**** DB INSERT MONTH PARAMS: " + monthParameters);
			Log.d(TAG, "ID not found, inserting " + monthParameters.getId());
			ret = db.insert("monthparams", null, values);
		}
		
		return ret;
	}

	public ParamsDao open() {
		db = helper.getWritableDatabase();
		return this;
	}

	public DayParameters getDayParameters(Calendar timestampDate) {
		CalendarUtils.truncateToDay(timestampDate);
		
		// The limit of 1 returns a single row; with no ordering, which row comes back is
		// unspecified if several rows share the same date.
		Cursor cur = db.query("dayparams", dayColumns, "date = " + timestampDate.getTimeInMillis(), null, null, null, null, "1");
		cur.moveToFirst();

		DayParameters dayParameters = null;
		
		// Null tells the caller that nothing was recorded for that day.
		if (!cur.isAfterLast()) {
			dayParameters = toDayParameters(cur);
		}
		
		cur.close();
		
		return dayParameters;
	}
	
	public MonthParameters getMonthParameters(int year, int month) {
		// Month and year together act as the lookup key; the method returns null when no row
		// matches.
		Cursor cur = db.query("monthparams", monthColumns, "year = " + year + " AND month = " + month, null, null, null, null, "1");
		
		cur.moveToFirst();

		MonthParameters monthParams = null;
		
		
		if (!cur.isAfterLast()) {
			monthParams = toMonthParameters(cur);
		}
		
		cur.close();
		
		return monthParams;
	}
	
	public List<DayParameters> getDayParametersBetween(Calendar firstDayCal, Calendar lastDayCal) {
		CalendarUtils.truncateToDay(firstDayCal);
		// The upper bound is exclusive, so it is moved one day forward before truncating. For
		// example, a last day of 31 Jan gives date < the truncated 1 Feb, which keeps all of 31
		// Jan. This changes the caller's Calendar.
		lastDayCal.add(Calendar.DAY_OF_MONTH, 1);
		CalendarUtils.truncateToDay(lastDayCal);
		
		List<DayParameters> dayParametersList = new ArrayList<DayParameters>();
		
		String query = "date >= " + firstDayCal.getTimeInMillis() + " AND date < " + lastDayCal.getTimeInMillis();
		
		Cursor cursor = db.query("dayparams", dayColumns, query, null, null, null, null);
		
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			dayParametersList.add(toDayParameters(cursor));
	        
	        cursor.moveToNext();
	    }
		
		cursor.close();
		
		return dayParametersList;		
	}

	public void close() {
		db.close();
	}
}
