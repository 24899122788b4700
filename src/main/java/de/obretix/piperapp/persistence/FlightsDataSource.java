/*
 * Reads and writes rows of the flights table. Each public data method calls open itself and closes
 * the helper before returning, so callers need not open first; cursorToFlight reads columns by
 * position in the order of allColumns.
 */
package de.obretix.piperapp.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import de.obretix.piperapp.model.Flight;

import java.util.ArrayList;
import java.util.List;

public class FlightsDataSource {
	// Database fields
	private SQLiteDatabase database;
	private MySQLiteHelper dbHelper;
	private String[] allColumns = { TableHelper.COLUMN_FLIGHT_ID,
			TableHelper.COLUMN_FLIGHT_DESCRIPTION,
			TableHelper.COLUMN_FLIGHT_TIMESTAMP };

	public FlightsDataSource(Context context) {
		dbHelper = new MySQLiteHelper(context);
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * The caller's id becomes the primary key, so an id already in the table makes insert return
	 * -1 and the method return null instead of a Flight.
	 */
	public Flight createFlight(int id, String desc, long timestamp, int userID) {
		open();
		ContentValues values = new ContentValues();
		values.put(TableHelper.COLUMN_FLIGHT_ID, id);
		values.put(TableHelper.COLUMN_FLIGHT_DESCRIPTION, desc);
		values.put(TableHelper.COLUMN_FLIGHT_TIMESTAMP, timestamp);
		values.put(TableHelper.COLUMN_FLIGHT_USERID, userID);
		
		long insertId = database.insert(TableHelper.TABLE_FLIGHTS, null, values);
		close();
				
		return insertId != -1 ? new Flight(id, desc, timestamp) : null;
	}

	public void deleteFlight(Flight flight) {
		open();
		long id = flight.getId();
		database.delete(TableHelper.TABLE_FLIGHTS, TableHelper.COLUMN_FLIGHT_ID + " = " + id, null);
		close();
	}

	/**
	 * Only flights whose user_id column equals userId are returned, and their marker lists stay
	 * empty. On no match, moveToFirst leaves the cursor after last and an empty list results.
	 */
	public List<Flight> getAllFlights(int userId) {
		open();
		List<Flight> flights = new ArrayList<Flight>();

		Cursor cursor = database.query(TableHelper.TABLE_FLIGHTS, allColumns,
				TableHelper.COLUMN_FLIGHT_USERID+"="+userId,
				null, null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Flight f = cursorToFlight(cursor);
			flights.add(f);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		close();
		
		return flights;
	}

	/**
	 * Indexes 0 to 2 are id, description and timestamp as listed in allColumns.
	 */
	private Flight cursorToFlight(Cursor cursor) {
		Flight f = new Flight();
		f.setId(cursor.getInt(0));
		f.setDescription(cursor.getString(1));
		f.setTimeStamp(cursor.getLong(2));
		
		return f;
	}

}
