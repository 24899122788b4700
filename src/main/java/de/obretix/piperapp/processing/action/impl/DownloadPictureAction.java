/*
 * Describes a GET request for one marker's picture. The constructor builds the URL from the base
 * address and marker id and keeps a file name, and HTTPProcess, seeing isPictureDownload return
 * true, writes the response body into that file instead of reading it as text.
 */
package de.obretix.piperapp.processing.action.impl;

import android.util.Log;

import de.obretix.piperapp.processing.action.Action;

import java.net.MalformedURLException;
import java.net.URL;

/*
 * Diese Klasse beschreibt die Download Aktion des Programms Piper. 
 * Diese Klasse hat die basis URL des Servers, um Zugriff auf das Bild eines Markers zu haben.
 * Hier wird auch erkannt, dass es ein Download Bild Aktion ist, damit die Antwort als Bild gespeichert wird.
 */

public class DownloadPictureAction extends Action {

	private URL ACTION_URL;
	private String cookie;
	private String pictureName;

	public DownloadPictureAction(String base_adress, String cookie,
			Integer markerId) {
		super();
		try {
			// For marker id 42 the file name is "42.jpg" and the URL is the base address followed
			// by "marker/picture/42", so base_adress must already end with a slash.
			this.pictureName = markerId + ".jpg";
			this.ACTION_URL = new URL(base_adress + "marker/picture/"
					+ markerId);
		} catch (MalformedURLException e) {
			// If the URL cannot be built, ACTION_URL stays null and getURL returns null.
			Log.w(getClass().getCanonicalName(), e.getCause());
		}
		this.cookie = cookie;
	}

	@Override
	public String getCookie() {
		return cookie;
	}

	@Override
	public URL getURL() {
		return ACTION_URL;
	}

	@Override
	public String getHTTPMethod() {
		return "GET";
	}

	public String getPictureName() {
		return pictureName;
	}

	@Override
	public String onRequest() {
		// HTTPProcess appends "?" plus this value to GET URLs unless it is null, so an empty
		// string still adds a bare "?".
		return "";
	}

	@Override
	public boolean isPictureDownload() {
		return true;
	}

}
