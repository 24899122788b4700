/*
 * Describes the login request. Email and password are sent as a URL-encoded query string on a GET,
 * and no cookie is sent. HTTPProcess checks for exactly this class and, on a 2xx reply, stores the
 * Set-Cookie value in the SessionController, where later actions are given it as their cookie.
 */
package de.obretix.piperapp.processing.action.impl;

import android.net.Uri;
import android.util.Log;

import de.obretix.piperapp.processing.action.Action;

import java.net.MalformedURLException;
import java.net.URL;

/*
 * Diese Klasse beschreibt die Verbindungsaktion des Programms Piper. 
 * Diese Klasse hat die basis URL des Servers, um Zugriff auf den Account zu haben und
 * die Parameter diesbezüglich.
 */

public class LoginAction extends Action {

	private String user;
	private String password;
	private URL ACTION_URL;

	/**
	 * Konstruktorn
	 * 
	 * @param user
	 * @param password
	 */
	public LoginAction(String base_adress, String user, String password) {

		this.user = user;
		this.password = password;
		Log.i("LoginAction", String.format("logging in with %s\n", user));
		try {
			this.ACTION_URL = new URL(base_adress + "user/login");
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

		// Uri.encode escapes characters such as & and = in the credentials, so the password "a&b"
		// becomes "a%26b" and cannot split the query into extra parameters.
		return "email=" + Uri.encode(user) + "&password=" + Uri.encode(password);
	}

	@Override
	public String getCookie() {

		// Null means HTTPProcess sets no Cookie header; the session cookie is the result of this
		// request, not an input to it.
		return null;
	}

	@Override
	public boolean isPictureDownload() {
		return false;
	}

}
