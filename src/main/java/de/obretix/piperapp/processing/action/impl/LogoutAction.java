/*
 * Describes the logout request: a GET to the base address followed by "user/logout", carrying the
 * session cookie, with no query string and a text response.
 */
package de.obretix.piperapp.processing.action.impl;

import android.util.Log;

import de.obretix.piperapp.processing.action.Action;

import java.net.MalformedURLException;
import java.net.URL;

/*
 * Diese Klasse beschreibt die Abmelde-Aktion des Programms Piper. 
 * Diese Klasse hat die basis URL des Servers, um den Benutzer vom Account abzumelden
 * Wir empfangen nur Text, keine Bilder.
 */

public class LogoutAction extends Action {

	private String cookie;
	private URL ACTION_URL;

	public LogoutAction(String base_adress, String cookie) {
		super();
		// The cookie identifies the session on the server, so it must be the value stored after
		// login.
		this.cookie = cookie;
		try {
			this.ACTION_URL = new URL(base_adress + "user/logout");
		} catch (MalformedURLException e) {
			Log.w(getClass().getCanonicalName(), e.getCause());
		}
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
		// Null keeps the URL exactly at user/logout, because HTTPProcess only appends "?" for
		// non-null requests.
		return null;
	}

	@Override
	public String getCookie() {
		return this.cookie;
	}

	@Override
	public boolean isPictureDownload() {
		return false;
	}

}
