/*
 * Holds one marker of a flight and builds markers from the server's JSON array. getMarkersFromJSON
 * fills only the server fields; callers set flight_id and the local-picture flag afterwards.
 * Equality and hash code depend only on id.
 */
package de.obretix.piperapp.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Eine Landmarke eines Fluges. Breite und Länge in Mikrograd, das Bild liegt auf dem Server,
 * bis setPictureIsLocal gerufen wird.
 */
public class Marker implements Serializable {
	/**
	 * An explicit value keeps serialized markers readable after class changes that would alter the
	 * default computed id.
	 */
	private static final long serialVersionUID = 4683259136207162311L;

	private static final String JSON_ID = "marker_id";
	private static final String JSON_LAT = "latitude";
	private static final String JSON_LON = "longitude";
	private static final String JSON_DESC = "description";
	private static final String JSON_TIME = "timestamp";
	private static final String JSON_PICTURE = "picture_path";

	private int id;
	/**
	 * Whole microdegrees; for example, 51950000 stands for 51.95 degrees.
	 */
	private int lat;
	private int lon;
	private String description;
	private long timestamp;
	private String picture_path;
	private boolean pictureOnLocal = false;
	private int flight_id;

	/**
	 * Liest ein JSON-Array von Markern wie Flight.parseJSONtoFlight: ein fehlerhafter Eintrag
	 * beendet das Lesen, die vorher gelesenen Marker werden zurückgegeben.
	 */
	public static ArrayList<Marker> getMarkersFromJSON(String json)
	{
		ArrayList<Marker> result = new ArrayList<Marker>();

		try {
			JSONArray jsArr = new JSONArray(json);
			JSONObject jsObj;

			// Every key is required. For example, with three entries where the second has no
			// "picture_path", the list holds only the first marker. JSON that is not an array
			// gives an empty list.
			for(int i=0; i<jsArr.length(); i++)
			{
				jsObj = jsArr.getJSONObject(i);

				Marker m = new Marker();
				m.setId(jsObj.getInt(JSON_ID));
				m.setLat(jsObj.getInt(JSON_LAT));
				m.setLon(jsObj.getInt(JSON_LON));
				m.setDescription(jsObj.getString(JSON_DESC));
				m.setTimestamp(jsObj.getLong(JSON_TIME));
				m.setPicture_path(jsObj.getString(JSON_PICTURE));
				result.add(m);
			}

		} catch (JSONException e) {
		}

		return result;
	}

	@Override
	public boolean equals(Object o) {
		// Two markers with the same id are equal even if their other fields differ; hashCode
		// returns the id to keep the equals contract.
		return o instanceof Marker && ((Marker) o).id == id;
	}

	@Override
	public int hashCode() {
		return id;
	}

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getLat() {
		return lat;
	}
	public void setLat(int lat) {
		this.lat = lat;
	}
	public int getLon() {
		return lon;
	}
	public void setLon(int lon) {
		this.lon = lon;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public long getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	public String getPicture_path() {
		return picture_path;
	}
	public void setPicture_path(String picture_path) {
		this.picture_path = picture_path;
	}
	public boolean isPictureOnLocal() {
		return pictureOnLocal;
	}
	/**
	 * There is no way back to false; a picture counts as local once it has been downloaded.
	 */
	public void setPictureIsLocal() {
		this.pictureOnLocal = true;
	}
	public int getFlight_id() {
		return flight_id;
	}
	public void setFlight_id(int flight_id) {
		this.flight_id = flight_id;
	}
}
