/*
 * Opens one SQLite database, holds a writable handle in database, and creates the rating_table and
 * builds_downloaded tables. getInstance hands the DAOs one shared helper. close shuts both the
 * helper and the handle and clears the instance, so the next getInstance builds and opens a new
 * one.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

	// Database name
	private static final String DATABASE_NAME = "database.db";
	// Database version
	private static final int DATABASE_VERSION = 5;

	public SQLiteDatabase database;

	//Singleton pattern
	public static DatabaseHelper instance;

	/**
	 * Synchronized on the class, so two threads calling at once cannot each build a helper.
	 */
	public static synchronized DatabaseHelper getInstance(Context ctx) {
		if (instance == null)
			instance = new DatabaseHelper(ctx);
		return instance;
	}

	@Override
	public synchronized void close() {
		super.close();
		database.close();
		instance = null;
	}

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		// Opening the database here means onCreate or onUpgrade runs inside the constructor, when
		// a helper is first built.
		database = getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		//CREATE TABLE RATING
		db.execSQL("CREATE TABLE IF NOT EXISTS rating_table (id INTEGER PRIMARY KEY AUTOINCREMENT, idRecordOnline integer, build  varchar(300) not null, rateGeneral integer, rateStability integer, rateBattery integer, ratePerformance integer, timestamp DATETIME DEFAULT CURRENT_TIMESTAMP);");
		db.execSQL("CREATE TABLE IF NOT EXISTS builds_downloaded (name TEXT PRIMARY KEY, name_delta TEXT, version TEXT, build_date DATETIME, download_url TEXT, checksum TEXT, is_delta INTEGER, size_full_zip INTEGER, size_delta INTEGER, has_been_flashed INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade only creates tables that are missing, because of IF NOT EXISTS; tables that
		// already exist keep their old columns and rows.
		db.execSQL("CREATE TABLE IF NOT EXISTS rating_table (id INTEGER PRIMARY KEY AUTOINCREMENT, idRecordOnline integer, build  varchar(300) not null, rateGeneral integer, rateStability integer, rateBattery integer, ratePerformance integer, timestamp DATETIME DEFAULT CURRENT_TIMESTAMP);");
		db.execSQL("CREATE TABLE IF NOT EXISTS builds_downloaded (name TEXT PRIMARY KEY, name_delta TEXT, version TEXT, build_date DATETIME, download_url TEXT, checksum TEXT, is_delta INTEGER, size_full_zip INTEGER, size_delta INTEGER, has_been_flashed INTEGER)");
	}

	/**
	 * Runs raw SQL with ? placeholders bound from selectionArgs; the caller must close the
	 * returned cursor.
	 */
	public Cursor query(String sql, String[] selectionArgs) {
		return database.rawQuery(sql, selectionArgs);
	}

	public int delete(String tableName, String whereClause, String[] whereArgs) {
		return database.delete(tableName, whereClause, whereArgs);
	}
}
