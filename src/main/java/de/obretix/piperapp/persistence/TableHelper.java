/*
 * Names the flights and markers tables and their columns and holds the CREATE statements
 * MySQLiteHelper runs; the data sources build their queries from the same constants.
 */
package de.obretix.piperapp.persistence;

public class TableHelper {
	
	//########### Flights-table ##################
	public static final String TABLE_FLIGHTS = "flights";
	public static final String COLUMN_FLIGHT_ID = "_id";
	public static final String COLUMN_FLIGHT_DESCRIPTION = "description";
	public static final String COLUMN_FLIGHT_TIMESTAMP = "creation_time";
	public static final String COLUMN_FLIGHT_USERID = "user_id";
	
	//########### Markers-table ################
	public static final String TABLE_MARKERS = "markers";
	
	public static final String COLUMN_MARKERS_ID = "_id";
	public static final String COLUMN_MARKERS_LAT = "latitude";
	/**
	 * The name is used as it stands; changing it alters the schema, and existing databases keep
	 * the old column unless the version in MySQLiteHelper is raised.
	 */
	public static final String COLUMN_MARKERS_LON = "londitude";
	public static final String COLUMN_MARKERS_DESCRIPTION = "description";
	public static final String COLUMN_MARKERS_TIMESTAMP = "creation_time";
	public static final String COLUMN_MARKERS_PICTUREPATH_SERVER = "picture_path";
	/**
	 * A non-null value here marks the marker's picture as local when rows are read back.
	 */
	public static final String COLUMN_MARKERS_PICTUREPATH_LOCAL = "picture_local";
	public static final String COLUMN_MARKERS_FK_FLIGHT_ID = "flight_id";
	
	// Database creation sql statement
	public static final String CREATE_TABLE_FLIGHTS = "create table "
			+ TABLE_FLIGHTS + "(" + COLUMN_FLIGHT_ID
			+ " integer primary key , " + COLUMN_FLIGHT_DESCRIPTION
			+ " text," + COLUMN_FLIGHT_TIMESTAMP + " long, "+ COLUMN_FLIGHT_USERID +" int);";
	
	public static final String CREATE_TABLE_MARKERS = "create table "
			+ TABLE_MARKERS + "(" + COLUMN_MARKERS_ID
			+ " integer primary key , " 
			+ COLUMN_MARKERS_LAT + " integer, " 
			+ COLUMN_MARKERS_LON + " integer, " 
			+ COLUMN_MARKERS_DESCRIPTION + " text, " 
			+ COLUMN_MARKERS_TIMESTAMP + " long, " 
			+ COLUMN_MARKERS_PICTUREPATH_SERVER + " text, " 
			+ COLUMN_MARKERS_PICTUREPATH_LOCAL + " text, " 
			+ COLUMN_MARKERS_FK_FLIGHT_ID+ " integer ," +
			"FOREIGN KEY("+COLUMN_MARKERS_FK_FLIGHT_ID+") REFERENCES "+
			TABLE_FLIGHTS+"("+COLUMN_FLIGHT_ID+")"
			+ ");";
}
