/*
 * Keeps the login session: the cookie, current flight and user id in memory, and the stored
 * username and password in private SharedPreferences. login, logout, loadFlights, loadMarkers and
 * downloadPictureForMarker each build an action from the application's base URL and the current
 * cookie. Each action goes to the InternetController with this object as listener. Results return
 * through onFinished or onFailed, which forward them to registered Observers. Observers are not
 * told which action finished, only the output string or null.
 */
package de.obretix.piperapp.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import de.obretix.piperapp.R;
import de.obretix.piperapp.model.Flight;
import de.obretix.piperapp.model.Marker;
import de.obretix.piperapp.processing.action.Action;
import de.obretix.piperapp.processing.action.ProgressListener;
import de.obretix.piperapp.processing.action.impl.DownloadPictureAction;
import de.obretix.piperapp.processing.action.impl.GetFlightsAction;
import de.obretix.piperapp.processing.action.impl.GetLandmarksAction;
import de.obretix.piperapp.processing.action.impl.LoginAction;
import de.obretix.piperapp.processing.action.impl.LogoutAction;

import java.util.Observable;

public class SessionController extends Observable implements ProgressListener {

    private Context                 mContext;
    private SharedPreferences       mPrefs;
    /**
     * One editor is reused by every write, and each write ends with a synchronous commit.
     */
    private SharedPreferences.Editor mPrefEdit;
    private String                  mCookie;
    /**
     * Cleared in logout together with the cookie.
     */
    private boolean                 mIsLoggedIn = false;
    private Flight                  currFlight;
    private Integer                 currUserId;

    private static SessionController instance = null;

    /**
     * Holt den aktuell ausgesuchten Flug
     * @return      aktueller Flug
     */
    public Flight getCurrFlight() {
        return currFlight;
    }

    /**
     * Setzt den aktuell ausgesuchten Flug
     * @param currFlight    Flug
     */
    public void setCurrFlight(Flight currFlight) {
        this.currFlight = currFlight;
    }

    /**
     * Konstruktor
     * @param context   Context der App
     */
    SessionController(Context context) {
        mContext = context;
        // The preference file name and keys come from string resources, so renaming them leaves
        // data saved under the old names unread.
        mPrefs = mContext.getSharedPreferences(
                mContext.getString(R.string.key_user_preferences),
                mContext.MODE_PRIVATE);
        mPrefEdit = mPrefs.edit();
        instance = this;
    }

    /**
     * Holt die Instanz des SessionControllers
     * @return      Instanz des SessionControllers
     */
    static SessionController getInstance(){
        // Returns null until Controller has constructed the session controller, because only the
        // constructor assigns instance.
        return instance;
    }

    /**
     * Holt den Cookie der aktuellen Session
     * @return      Cookie als String
     */
    public String getCookie() {
        return mCookie;
    }

    /**
     * Setzt den Cookie der aktuellen Session
     * @param mCookie       Cookie
     */
    public void setCookie(String mCookie) {
        this.mCookie = mCookie;
    }

    /**
     * Prüft ob User eingeloggt ist
     * @return      Boolean ob User eingeloggt ist
     */
    public boolean isLoggedIn(){
        // True when either the flag is set or a cookie is held, so a cookie set through setCookie
        // alone is enough.
        return mIsLoggedIn || mCookie != null;
    }

    /**
     * Prüft ob es einen gespeicherten User gibt
     * @return      Boolean ob ein Usernamen in den SharedPreferences vorhanden ist
     */
    public boolean hasStoredUser(){
        String user = mPrefs.getString(
                mContext.getString(R.string.key_user_name), null);
        // Only the username is checked, so a stored user without a password still counts.
        return user != null;
    }

    /**
     * Loggt den gespeicherten User ein
     */
    public void login(){
        String user = mPrefs.getString(
                mContext.getString(R.string.key_user_name), null);
        // Without a stored username nothing is sent, and no listener callback or observer
        // notification follows.
        if(user != null) {
            String password = mPrefs.getString(
                    mContext.getString(R.string.key_user_password), null);
            Action loginAction = new LoginAction(
                    ((PiperApplication)mContext.getApplicationContext()).getBase_url(), user, password);
            PiperApplication piperApplication = (PiperApplication) mContext.getApplicationContext();

            // The request is sent only when a network is active or connecting; otherwise login
            // returns silently, again with no observer update.
            if(piperApplication.getController().getInternetControllerInstance().internetIsAvailable()){
                Controller.getInstance().getInternetControllerInstance().executeAction(
                        loginAction, this, mContext);
            }
        }
    }

    /**
     * Neuen Username und neues Passwort in den SharedPreferences speichern
     * @param newUserName    User Name
     * @param newUserPassword   Passwort
     */
    public void setNewUserData(String newUserName, String newUserPassword){
        mPrefEdit.putString(mContext.getString(R.string.key_user_name), newUserName);
        mPrefEdit.putString(mContext.getString(R.string.key_user_password), newUserPassword);
        // commit writes synchronously on the calling thread, and the next login call reads the new
        // credentials.
        mPrefEdit.commit();
    }

    /**
     * Setzt die aktuelle User ID der Session
     * @param currUserId        User ID
     */
    public void setCurrUserId(Integer currUserId) {
        this.currUserId = currUserId;
    }

    /**
     * Holt die gespeicherte User ID der aktuellen Session
     * @return      User ID
     */
    public Integer getCurrUserId() {
        return currUserId;
    }

    /**
     * Löscht die gespeicherten UserDaten aus den SharedPreferences
     */
    public void clearUserData(){
        // Clears every key in this preferences file, not only the username and password.
        mPrefEdit.clear();
        mPrefEdit.commit();
    }

    /**
     * Führt-Logout Action aus
     */
    public void logout(){
        PiperApplication piperApplication = ((PiperApplication) mContext.getApplicationContext());
        Action logoutAction = new LogoutAction(piperApplication.getBase_url(), mCookie);
        piperApplication.getController().getInternetControllerInstance().executeAction(
                logoutAction, this, mContext);
        // The session is cleared right after the request is started, without waiting for the
        // server's answer; the logout action already holds the old cookie.
        mIsLoggedIn = false;
        mCookie = null;
    }

    /**
     * Führt Action aus die alle Flüge des Nutzers holt
     */
    public void loadFlights(){
        PiperApplication piperApplication = ((PiperApplication) mContext.getApplicationContext());
        // Uses the cookie as held now, so when no session exists a null cookie is handed to the
        // action.
        Action getFlightsAction = new GetFlightsAction(piperApplication.getBase_url(), mCookie);
        piperApplication.getController().getInternetControllerInstance().executeAction(
                getFlightsAction, this, mContext);
    }

    /**
     * Führt Action aus die alle Marker zu einem Flug holt
     */
    public void loadMarkers(){
        PiperApplication piperApplication = ((PiperApplication) mContext.getApplicationContext());
        // currFlight must be set through setCurrFlight first, because its id selects the flight
        // whose markers are requested.
        Action getMarkersAction = new GetLandmarksAction(piperApplication.getBase_url(),
                mCookie, currFlight.getId());
        piperApplication.getController().getInternetControllerInstance().executeAction(
                getMarkersAction, this, mContext);
    }

    /**
     * Führt das Herunterladen eines Bildes aus
     * @param m     Marker zu dem das Bild gehört
     */
    public void downloadPictureForMarker(Marker m){
        PiperApplication piperApplication = ((PiperApplication) mContext.getApplicationContext());
        // m must not be null; only its id is sent along with the current cookie.
        Action downloadPictureAction = new DownloadPictureAction(piperApplication.getBase_url(),
                mCookie, m.getId());
        piperApplication.getController().getInternetControllerInstance().executeAction(
                downloadPictureAction, this, mContext);
    }

    /**
     * Progress Listener (aktuell nicht unterstützt)
     */
    @Override
    public void onProgress(Action action, int execProgress, int execProgressMax, int webProgress) {

    }

    /**
     * Wird ausgeführt wenn eine Action erfolgreich ausgeführt wurde
     * @param action        Ausgeführte Action
     * @param output        Daten die von der Action geliefert worden
     */
    @Override
    public void onFinished(Action action, String output) {
        if(output != null){
            Log.i("SessionController", output);
        }
        // setChanged must come before notifyObservers, or Observable skips the notification;
        // observers get the raw output, which may be null.
        setChanged();
        notifyObservers(output);
    }

    /**
     * Wird ausgeführt wenn eine Action nicht ausgeführt werden konnte
     * @param action        Fehlgeschlagene Action
     * @param reason        Fehlerursache
     */
    @Override
    public void onFailed(Action action, int reason) {
        setChanged();
        // Failures notify with a null argument and drop the reason, so to observers a failure
        // looks the same as a successful action whose output was null.
        notifyObservers();
    }
}
