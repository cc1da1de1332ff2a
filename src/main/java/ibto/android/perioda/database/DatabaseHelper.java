/*
 * Creates and resets the SQLite schema behind the day and month records. onCreate builds the
 * dayparams and monthparams tables. onUpgrade drops both tables and calls onCreate again, so any
 * version change wipes every stored row. The helper is package-private and is used through
 * ParamsDao, which supplies the database name and version.
 */
package ibto.android.perioda.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

class DatabaseHelper extends SQLiteOpenHelper {

	public DatabaseHelper(Context context, String dbName,
			SQLiteDatabase.CursorFactory factory, int dbVersion) {
		super(context, dbName, factory, dbVersion);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// One row per recorded day; ParamsDao writes the date as epoch milliseconds and stores
		// both temperature scales side by side.
		db.execSQL("create table dayparams (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "date TEXT NOT NULL, "
				+ "temperature REAL NOT NULL, "
				+ "temperaturef REAL NOT NULL, "
				+ "icon INTEGER DEFAULT 0 NOT NULL, "
				+ "note TEXT NOT NULL"
				+ ");");
		
		db.execSQL("create table monthparams (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "month INTEGER DEFAULT 0 NOT NULL, "
				+ "year INTEGER DEFAULT 0 NOT NULL, "
				+ "firstmenstruationday INTEGER DEFAULT 0 NOT NULL, "
				+ "periodlength INTEGER DEFAULT 0 NOT NULL"
				+ ");");
	
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL( "DROP TABLE IF EXISTS dayparams" );
		db.execSQL( "DROP TABLE IF EXISTS monthparams" );
	    onCreate(db);
	    Log.w("ListView DatabaseAdapter", "Aktualizacja bazy z wersji " + oldVersion + " do " + newVersion + ". Wszystkie dane zostana utracone.");
	}

}
