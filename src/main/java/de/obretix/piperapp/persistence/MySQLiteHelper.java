/*
 * Opens the app's SQLite database file and creates both tables from TableHelper's statements the
 * first time it is opened.
 */
package de.obretix.piperapp.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MySQLiteHelper extends SQLiteOpenHelper {
	
	private static final String DATABASE_NAME = "mybase.db";
	/**
	 * Raising this makes onUpgrade run on databases created with a lower number, which drops both
	 * tables and recreates them empty, losing all flights and markers.
	 */
	private static final int DATABASE_VERSION = 1;
	
	public MySQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(TableHelper.CREATE_TABLE_FLIGHTS);
		database.execSQL(TableHelper.CREATE_TABLE_MARKERS);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(MySQLiteHelper.class.getName(),
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");
		db.execSQL("DROP TABLE IF EXISTS " + TableHelper.TABLE_FLIGHTS);
		db.execSQL("DROP TABLE IF EXISTS " + TableHelper.TABLE_MARKERS);
		onCreate(db);
	}
}
