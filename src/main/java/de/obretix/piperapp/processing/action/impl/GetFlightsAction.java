/*
 * Describes a GET request for the flight list at the base address followed by "flight/flights",
 * sent with the session cookie; the response is read back as text.
 */
package de.obretix.piperapp.processing.action.impl;

import de.obretix.piperapp.processing.action.Action;

import java.net.URL;

/*
 * Diese Klasse beschreibt die Verbindungs Aktion des Programms Piper. 
 * Diese Klasse hat die basis URL des Servers, um Zugriff auf die Flüge zu haben.
 */

public class GetFlightsAction extends Action {

	private URL ACTION_URL;
	private String cookie;

	public GetFlightsAction(String base_adress, String cookie) {
		super();
		try {
			this.ACTION_URL = new URL(base_adress + "flight/flights");
		} catch (Exception e) {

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

		// A null request makes HTTPProcess open the URL unchanged, with no "?" and no query
		// string.
		return null;
	}

	@Override
	public boolean isPictureDownload() {
		return false;
	}
}
