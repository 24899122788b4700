/*
 * Holds the app-wide InternetController and SessionController, which the package-private
 * constructor creates together when PiperApplication calls it once with itself as context. Every
 * field is static, so a second Controller would replace the instance, both sub-controllers and the
 * shared context for all callers.
 */
package de.obretix.piperapp.controller;

import android.content.Context;

public class Controller {

    private static Controller instance;
    private static InternetController internetControllerInstance;
    private static SessionController sessionControllerInstance;
    private static Context context;

    /**
     * Holt die Instanz der InternetController-Klasse
     * @return      Instanz der InternetController-Klasse
     */
    public InternetController getInternetControllerInstance() {
        return internetControllerInstance;
    }

    /**
     * Holt die Instanz der SessionController-Klasse
     * @return      Instanz der SessionController-Klasse
     */
    public SessionController getSessionControllerInstance() {
        return sessionControllerInstance;
    }

    /**
     * Konstruktor
     * @param ctx   Context der App
     */
    Controller(Context ctx){
        // The static getters return null until this constructor has run, so getInstance and
        // getContext depend on PiperApplication.getController having been called first.
        instance = this;
        internetControllerInstance = new InternetController();
        sessionControllerInstance = new SessionController(ctx);
        context = ctx;
    }

    /**
     * Holt die Instanz
     * @return      Instanz des Controllers
     */
    public static Controller getInstance(){
        return instance;
    }

    /**
     * Holt den App Context
     * @return      Context der App
     */
    public static Context getContext(){
        return context;
    }
}
