/*
 * Shows each Flight of the given list as one row of the given layout, with its description, or a
 * fixed placeholder string when that is null or blank, and its timestamp as weekday and date.
 */
package de.obretix.piperapp.custom_ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.obretix.piperapp.R;
import de.obretix.piperapp.model.Flight;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class FlightAdapter extends ArrayAdapter<Flight>
{
	private int layoutResourceId;
	private List<Flight> flights;
	/**
	 * Formats as full weekday name then day.month.year; one instance is shared by every row this
	 * adapter binds.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("EEEE dd.MM.yyyy");

	public FlightAdapter(Context context, int textViewResourceId, List<Flight> objects) {
		super(context, textViewResourceId, objects);
		layoutResourceId = textViewResourceId;
		flights = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View v = convertView;

		if(v == null)
		{
			LayoutInflater inflater = LayoutInflater.from(getContext());
			// Inflated only when no recycled view is passed in, so one row view is reused for
			// different flights.
			v = inflater.inflate(layoutResourceId, null);
		}

		Flight f = flights.get(position);

		if(f != null)
		{
			TextView descriptionView = (TextView)v.findViewById(R.id.flightlistdescription);
			TextView dateView = (TextView)v.findViewById(R.id.flightlistflightdate);
			
			if(descriptionView != null){
				if(f.getDescription() != null && f.getDescription().trim().length() != 0)
					descriptionView.setText(f.getDescription());
				else
					descriptionView.setText(R.string.flight_has_no_desc);
			}

			if(dateView != null){
				dateView.setText(sdf.format(new Date(f.getTimeStamp())));
			}
		}

		return v;
	}
}
