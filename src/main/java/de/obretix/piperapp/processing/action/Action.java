/*
 * Describes one HTTP request for HTTPProcess; subclasses supply its parts and say whether the
 * answer is a picture.
 */
package de.obretix.piperapp.processing.action;

import java.net.URL;

/**
 * Basisklasse aller Aktionen, die der HTTPProcess als HTTP-Anfrage an den Server ausführt.
 */
public abstract class Action {

	/**
	 * @return Cookie der Session oder null, wenn keiner mitgesendet wird
	 */
	public abstract String getCookie();

	/**
	 * @return URL der Anfrage
	 */
	public abstract URL getURL();

	/**
	 * @return HTTP-Methode, z.B. "GET"
	 */
	public abstract String getHTTPMethod();

	/**
	 * @return Parameter der Anfrage oder null, wenn keine angehängt werden
	 */
	public abstract String onRequest();

	/**
	 * @return ob die Antwort als Bild gespeichert wird
	 */
	public abstract boolean isPictureDownload();

	/**
	 * @return Content-Type der Anfrage oder null, wenn keiner gesetzt wird
	 */
	public String getContentType() {
		// Only subclasses that send a typed body need to override this.
		return null;
	}
}
