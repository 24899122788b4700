/*
 * Starts server actions as HTTPProcess tasks and checks network connectivity through the system
 * ConnectivityManager. It also keeps the last status code and web progress value for other code to
 * read. Connectivity is looked up through Controller's static context, so the Controller must
 * exist before internetIsAvailable is called. getInstance keeps its own lazily created instance,
 * separate from the one Controller constructs, and the status and progress fields belong to
 * whichever instance is written.
 */
package de.obretix.piperapp.controller;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import de.obretix.piperapp.processing.action.Action;
import de.obretix.piperapp.processing.action.ProgressListener;
import de.obretix.piperapp.processing.internet.HTTPProcess;

public class InternetController {

    public static final int MARKER_PROGRESS = 1;
    public static final int FLIGHT_PROGRESS = 2;
    public static final int LOGIN_PROGRESS = 3;

    private static InternetController instance;
    private int lastStatus;
    private int lastWebProgress = 0;

    /**
     * Konstruktor
     */
    InternetController(){

    }

    /**
     * Führt eine Action auf dem Server aus
     * @param action    Action die ausgeführt werden soll
     * @param listener  ProgressListener
     * @param ctx       Context des Aufrufers
     * @return          Boolean ob die Action gestartet wurde
     */
    public boolean executeAction(Action action, ProgressListener listener, Context ctx){
        // A missing action or listener returns false without creating a task, so no callback will
        // ever reach the listener.
        if(action == null || listener == null){
            return false;
        }
        HTTPProcess p = new HTTPProcess(action, listener, ctx);
        // The action and listener travel through the constructor, so execute only gets a null cast
        // to Action to match its parameter type. A true result means the task was started, not
        // that the request succeeded.
        p.execute((Action) null);
        return true;
    }

    /**
     * Prüft ob Internetverbindung verfügbar ist
     * @return      Boolean ob Verbindung gegeben ist
     */
    public boolean internetIsAvailable(){
        ConnectivityManager cm = (ConnectivityManager)Controller.getInstance().getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A network that is still connecting counts as available, and having no active network
        // gives false.
        return (info != null && info.isConnectedOrConnecting());

    }

    /**
     * Setzt den letzten Statuscode
     * @param statusCode    Statuscode
     */
    public void setLastStatusCode(int statusCode){
        lastStatus = statusCode;
    }

    /**
     * Holt den letzten Statuscode
     * @return                      Statuscode
     */
    public int getLastStatusCode(){
        return lastStatus;
    }

    /**
     * Holt die Instanz des Controllers
     * @return      Instanz des Controllers
     */
    public static InternetController getInstance() {
        if(instance == null){
            instance = new InternetController();
        }
        return instance;
    }

    public int getLastWebProgress() {
        return lastWebProgress;
    }

    public void setLastWebProgress(int lastWebProgress) {
        this.lastWebProgress = lastWebProgress;
    }
}
