/*
 * Describes a GET request for the markers of one flight, sent with the session cookie. MyService
 * sends it for the current flight and parses the text response as JSON markers.
 */
package de.obretix.piperapp.processing.action.impl;

import android.util.Log;

import de.obretix.piperapp.processing.action.Action;

import java.net.MalformedURLException;
import java.net.URL;

/*
 * Diese Klasse beschreibt die Verbindungs Aktion des Programms Piper. 
 * Diese Klasse hat die basis URL des Servers, um die Marker eines Fluges abzurufen.
 */

public class GetLandmarksAction extends Action {

	private URL ACTION_URL;
	private String cookie;

	public GetLandmarksAction(String base_adress, String cookie,
			Integer flightId) {
		super();
		try {
			// For flight id 7 the URL becomes the base address followed by "marker/7", so
			// base_adress must end with a slash.
			this.ACTION_URL = new URL(base_adress + "marker/" + flightId);
		} catch (MalformedURLException e) {
			Log.w(getClass().getCanonicalName(), e.getCause());
		}
		this.cookie = cookie;
	}

	@Override
	public String getCookie() {
		return this.cookie;
	}

	@Override
	public URL getURL() {

		return this.ACTION_URL;
	}

	@Override
	public String getHTTPMethod() {

		return "GET";
	}

	@Override
	public String onRequest() {

		// Not null, so HTTPProcess still appends "?" and an empty query to the URL.
		return "";
	}

	@Override
	public boolean isPictureDownload() {
		return false;
	}

}
