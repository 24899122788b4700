/*
 * Stores markers in the markers table and reads them back per flight, with every public data
 * method opening the database and closing the helper itself. A marker's single picture path is
 * written to the local column when isPictureOnLocal is true and to the server column otherwise.
 * cursorToMarker reverses this by treating a non-null local column as a local picture. Rows are
 * matched by the marker's own id, which is the primary key.
 */
package de.obretix.piperapp.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import de.obretix.piperapp.model.Marker;

import java.util.ArrayList;
import java.util.List;

public class MarkersDataSource {

	// Database fields
	private SQLiteDatabase database;
	private MySQLiteHelper dbHelper;
	/**
	 * Order fixes the indexes cursorToMarker reads: 0 id through 7 flight id, with 5 the server
	 * path and 6 the local path.
	 */
	private String[] allColumns = { TableHelper.COLUMN_MARKERS_ID,
			TableHelper.COLUMN_MARKERS_LAT, TableHelper.COLUMN_MARKERS_LON,
			TableHelper.COLUMN_MARKERS_DESCRIPTION,
			TableHelper.COLUMN_MARKERS_TIMESTAMP,
			TableHelper.COLUMN_MARKERS_PICTUREPATH_SERVER,
			TableHelper.COLUMN_MARKERS_PICTUREPATH_LOCAL,
			TableHelper.COLUMN_MARKERS_FK_FLIGHT_ID };

	public MarkersDataSource(Context context) {
		dbHelper = new MySQLiteHelper(context);
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * Use this method to store marker into local db
	 * @param m Marker to store
	 * @return True if the marker was inserted. False otherwise
	 */
	public boolean createMarker(Marker m) {
		open();
		ContentValues values = new ContentValues();
		values.put(TableHelper.COLUMN_MARKERS_ID, m.getId());
		values.put(TableHelper.COLUMN_MARKERS_LAT, m.getLat());
		values.put(TableHelper.COLUMN_MARKERS_LON, m.getLon());
		values.put(TableHelper.COLUMN_MARKERS_DESCRIPTION, m.getDescription());
		values.put(TableHelper.COLUMN_MARKERS_TIMESTAMP, m.getTimestamp());
		
		// Only one path column gets a value; the other stays null in the new row.
		if(m.isPictureOnLocal()){
			values.put(TableHelper.COLUMN_MARKERS_PICTUREPATH_LOCAL, m.getPicture_path());
		}else{
			values.put(TableHelper.COLUMN_MARKERS_PICTUREPATH_SERVER,
					m.getPicture_path());
		}
		values.put(TableHelper.COLUMN_MARKERS_FK_FLIGHT_ID, m.getFlight_id());

		long insertId = database.insert(TableHelper.TABLE_MARKERS, null,
				values);
		close();

		// insert gives -1 on failure, for example when a row with this id already exists.
		return insertId != -1;
	}

	/**
	 * Stores marker updates into db using the marker object.
	 * 
	 * @param m
	 *            Marker object which should be entered into db
	 * @return True if everything went fine. False otherwise
	 */
	public boolean updateMarker(Marker m) {
		boolean result = true;

		open();
		ContentValues values = new ContentValues();
		values.put(TableHelper.COLUMN_MARKERS_LAT, m.getLat());
		values.put(TableHelper.COLUMN_MARKERS_LON, m.getLon());
		values.put(TableHelper.COLUMN_MARKERS_DESCRIPTION, m.getDescription());
		values.put(TableHelper.COLUMN_MARKERS_TIMESTAMP, m.getTimestamp());

		// In the local case the server column keeps its old value; reading still works because a
		// non-null local column wins in cursorToMarker.
		if (m.isPictureOnLocal())
			values.put(TableHelper.COLUMN_MARKERS_PICTUREPATH_LOCAL,
					m.getPicture_path());
		else {
			values.put(TableHelper.COLUMN_MARKERS_PICTUREPATH_SERVER,
					m.getPicture_path());
			// cursorToMarker takes a non-null local column as the picture
			values.putNull(TableHelper.COLUMN_MARKERS_PICTUREPATH_LOCAL);
		}
		values.put(TableHelper.COLUMN_MARKERS_FK_FLIGHT_ID, m.getFlight_id());

		long updatedRows = database.update(TableHelper.TABLE_MARKERS, values,
				TableHelper.COLUMN_MARKERS_ID + "=" + m.getId(), null);

		// No row with this id gives 0 updated rows and so false.
		if (updatedRows != 1)
			result = false;

		close();

		return result;
	}

	/**
	 * Insert a marker into the database if no marker with its id exists yet.
	 * 
	 * @param m Marker to insert
	 */
	public void insertIfNotExistMarker(Marker m) {
		open();

		Cursor c = database.query(TableHelper.TABLE_MARKERS, allColumns,
				TableHelper.COLUMN_MARKERS_ID + "=" + m.getId(), null, null,
				null, null);

		// A fresh cursor sits before the first row, where isAfterLast is true only if the query
		// found no row, so an existing marker is left unchanged.
		if (c.isAfterLast()) {
			ContentValues values = new ContentValues();
			values.put(TableHelper.COLUMN_MARKERS_ID, m.getId());
			values.put(TableHelper.COLUMN_MARKERS_LAT, m.getLat());
			values.put(TableHelper.COLUMN_MARKERS_LON, m.getLon());
			values.put(TableHelper.COLUMN_MARKERS_DESCRIPTION,
					m.getDescription());
			values.put(TableHelper.COLUMN_MARKERS_TIMESTAMP, m.getTimestamp());

			if (m.isPictureOnLocal())
				values.put(TableHelper.COLUMN_MARKERS_PICTUREPATH_LOCAL,
						m.getPicture_path());
			else
				values.put(TableHelper.COLUMN_MARKERS_PICTUREPATH_SERVER,
						m.getPicture_path());
			values.put(TableHelper.COLUMN_MARKERS_FK_FLIGHT_ID,
					m.getFlight_id());

			database.insert(TableHelper.TABLE_MARKERS, null, values);
		}
		
		c.close();

		close();
	}

	/**
	 * Deletes by primary key; a marker with no stored row deletes nothing and raises no error.
	 */
	public void deleteMarker(Marker m) {
		open();
		long id = m.getId();
		database.delete(TableHelper.TABLE_MARKERS, TableHelper.COLUMN_MARKERS_ID
				+ " = " + id, null);
		close();
	}

	public List<Marker> getAllMarkerForFlightId(int flight_id) {
		open();

		List<Marker> markers = new ArrayList<Marker>();

		// Selects rows whose flight_id equals the given id; an empty result gives an empty list.
		Cursor cursor = database.query(TableHelper.TABLE_MARKERS, allColumns,
				TableHelper.COLUMN_MARKERS_FK_FLIGHT_ID + "=" + flight_id,
				null, null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Marker m = cursorToMarker(cursor);
			markers.add(m);
			cursor.moveToNext();
		}

		cursor.close();
		close();

		return markers;
	}

	private Marker cursorToMarker(Cursor c) {
		Marker m = new Marker();

		m.setId(c.getInt(0));
		// Latitude and longitude are read as int, matching the integer columns TableHelper
		// creates.
		m.setLat(c.getInt(1));
		m.setLon(c.getInt(2));
		m.setDescription(c.getString(3));
		m.setTimestamp(c.getLong(4));
		
		// With no local path the server path from column 5 is used and setPictureIsLocal is not
		// called.
		if(c.isNull(6))
		{
			m.setPicture_path(c.getString(5));
		}
		else
		{
			m.setPicture_path(c.getString(6));
			m.setPictureIsLocal();
		}
		
		m.setFlight_id(c.getInt(7));

		return m;
	}
}
