/*
 * Holds one flight's id, description and timestamp, which FlightAdapter formats as a Date,
 * together with an in-memory list of markers. parseJSONtoFlight builds flights from a JSON array
 * of objects keyed flight_id, description and timestamp.
 */
package de.obretix.piperapp.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Flight implements Serializable{
	private static final long serialVersionUID = -9200217136108832677L;
	
	private static final String JSON_ID = "flight_id";
	private static final String JSON_DESC = "description";
	private static final String JSON_TIME = "timestamp";

	private int id;
	private String description;
	private Long timeStamp;
	
	private ArrayList<Marker> markers;
	
	/**
	 * Any JSONException, from bad syntax or a missing key, ends parsing and returns the flights
	 * read so far; for example, if the third object lacks timestamp, two flights come back.
	 */
	public static ArrayList<Flight> parseJSONtoFlight(String json)
	{
		ArrayList<Flight> result = new ArrayList<Flight>(); 
		
		try {
			JSONArray jsArr = new JSONArray(json);
			JSONObject jsObj;
			
			for(int i=0; i<jsArr.length(); i++)
			{
				jsObj = jsArr.getJSONObject(i);
				
				result.add(new Flight(jsObj.getInt(JSON_ID),
						jsObj.getString(JSON_DESC), 
						jsObj.getLong(JSON_TIME)));
			}
			
		} catch (JSONException e) {
		}
		
		return result;
	}
	
	/**
	 * Leaves id 0 and description and timestamp null until the setters are called, as
	 * cursorToFlight does.
	 */
	public Flight()
	{
		markers = new ArrayList<Marker>();
	}
	
	public Flight(int id, String description, Long timeStamp)
	{
		this.id = id;
		this.description = description;
		this.timeStamp = timeStamp;
		
		this.markers = new ArrayList<Marker>();
	}
	
	public ArrayList<Marker> getMarkers() {
		return markers;
	}
	/**
	 * Add a marker to the list if it is not already present.
	 * @param m Marker to add
	 * @return True if the marker was added successfully. False otherwise
	 */
	public boolean addMarkerToList(Marker m)
	{
		boolean addObject = true;
		
		// Duplicates are found through the list's contains, so they depend on how Marker defines
		// equals.
		if(!markers.contains(m))
			markers.add(m);
		else
			addObject = false;
		
		return addObject;
	}
	
	public void setMarkers(ArrayList<Marker> marks) {
		markers = marks;
	}
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public Long getTimeStamp() {
		return timeStamp;
	}
	public void setTimeStamp(Long timeStamp) {
		this.timeStamp = timeStamp;
	}
}
