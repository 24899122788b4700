package de.obretix.piperapp.processing.action;

/**
 * Benachrichtigungs-Schnittstelle für den HTTPProcess. Ein Listener registriert sich am
 * HTTPProcess und wird im Anschluss über die Progress Methodenaufrufe über die Actions
 * des HTTPProzesses informiert. 
 * 
 */
public interface ProgressListener {

	/**
	 * Allgemeine Callback-Methode um sich über Progress Veränderung unterrichten zu lassen
	 * 
	 * @param action der Prozess, der gerade ausgeführt wird
	 * @param state der Zustand des Porzesses
	 * @param amount die gesamt größe des Prozesses
	 * @param progress die Menge des abgearbeiteten Prozesses
	 */
	public void onProgress(Action action, int state, int amount, int progress);
	
	/**
	 * Diese Methode wird vom HTTPProcess nach abgeschlossenem Aufruf der doInBackground Methode,
	 * ausgeführt wenn die Anfrage erfolgreich abgearbeitet wurde und der Zurückgegebene String 
	 * dem Parameter result zugewiesen wird
	 */
	public void onFinished(Action action, String result);

	/**
	 * Diese Methode wird vom HTTPProcess nach abgeschlossenem Aufruf der doInBackground Methode,
	 * ausgeführt wenn die Anfrage nicht erfolgreich abgearbeitet wurde und status auf den von
	 * doInBackground zurückgegebenen Fehler gesetzt wurde
	 */
	public void onFailed(Action action, int status);
}
