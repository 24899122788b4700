/*
 * Signs a user in against the server and saves their flights locally before handing over to
 * FlightChooseActivity. Credentials come either from the form, after attemptLogin checks them, or
 * from the session's stored user, which onCreate signs in at once. The exchange runs in two steps
 * through the shared SessionController: login yields the user id, then loadFlights yields the
 * flight list. mWaitingFor tells update which of the two steps a notification answers. A null
 * result ends either step with a toast chosen by the last HTTP status, and the form is shown
 * again.
 */
package de.obretix.piperapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import de.obretix.piperapp.controller.InternetController;
import de.obretix.piperapp.controller.PiperApplication;
import de.obretix.piperapp.controller.SessionController;
import de.obretix.piperapp.model.Flight;
import de.obretix.piperapp.persistence.FlightsDataSource;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Observable;
import java.util.Observer;

/**
 * Anmeldung mit E-Mail und Passwort. Ein gespeicherter User wird ohne Formular angemeldet,
 * danach werden seine Flüge geladen und gespeichert.
 */
public class LoginActivity extends Activity implements Observer {

    /**
     * States of mWaitingFor: update ignores notifications in WAIT_NONE and uses WAIT_LOGIN or
     * WAIT_FLIGHTS to decide how to read the JSON it receives.
     */
    private static final int WAIT_NONE = 0;
    private static final int WAIT_LOGIN = 1;
    private static final int WAIT_FLIGHTS = 2;

    private SessionController mSession;
    private InternetController mInternet;
    private EditText mEmailView;
    private EditText mPasswordView;
    private View mLoginFormView;
    private View mLoginStatusView;
    private TextView mLoginStatusMessageView;
    /** Worauf der Screen gerade wartet; andere Antworten (z.B. vom Logout) werden übergangen */
    private int mWaitingFor = WAIT_NONE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        PiperApplication app = (PiperApplication) getApplication();
        mSession = app.getController().getSessionControllerInstance();
        mInternet = app.getController().getInternetControllerInstance();

        mEmailView = (EditText) findViewById(R.id.email);
        mPasswordView = (EditText) findViewById(R.id.password);
        mLoginFormView = findViewById(R.id.login_form);
        mLoginStatusView = findViewById(R.id.login_status);
        mLoginStatusMessageView = (TextView) findViewById(R.id.login_status_message);

        findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        // A stored user is signed in straight from onCreate, so the form is replaced by the
        // progress view at once; the answer is handled in update.
        if (mSession.hasStoredUser()) {
            login();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mSession.addObserver(this);
    }

    @Override
    protected void onPause() {
        mSession.deleteObserver(this);
        super.onPause();
    }

    /**
     * Prüft die Eingaben, speichert den User und meldet ihn an
     */
    private void attemptLogin() {
        mEmailView.setError(null);
        mPasswordView.setError(null);

        String email = mEmailView.getText().toString();
        String password = mPasswordView.getText().toString();
        EditText errorView = null;

        // Password is checked before email, so when both are wrong the email field, set last, gets
        // the focus. For example, an empty email with password "geheim" yields the required-field
        // error on email only.
        if (TextUtils.isEmpty(password)) {
            mPasswordView.setError(getString(R.string.error_field_required));
            errorView = mPasswordView;
        }
        if (TextUtils.isEmpty(email)) {
            mEmailView.setError(getString(R.string.error_field_required));
            errorView = mEmailView;
        } else if (!email.contains("@")) {
            mEmailView.setError(getString(R.string.error_invalid_email));
            errorView = mEmailView;
        }

        if (errorView != null) {
            errorView.requestFocus();
            return;
        }
        // The credentials are stored before the request is sent, which is why a 401 answer must
        // clear them again in update.
        mSession.setNewUserData(email, password);
        login();
    }

    /**
     * Meldet den gespeicherten User an; ohne Internetverbindung sendet login() nichts
     */
    private void login() {
        showProgress(R.string.login_progress_signing_in);
        // Without a connection no request is sent, and showForm resets mWaitingFor so that nothing
        // later is taken for a login answer.
        if (!mInternet.internetIsAvailable()) {
            showForm(R.string.login_failed_toast);
            return;
        }
        mWaitingFor = WAIT_LOGIN;
        mSession.login();
    }

    private void showProgress(int messageId) {
        mLoginStatusMessageView.setText(messageId);
        mLoginStatusView.setVisibility(View.VISIBLE);
        mLoginFormView.setVisibility(View.GONE);
    }

    private void showForm(int toastId) {
        // Resets the wait state so that late notifications are ignored once the form is back.
        mWaitingFor = WAIT_NONE;
        mLoginStatusView.setVisibility(View.GONE);
        mLoginFormView.setVisibility(View.VISIBLE);
        Toast.makeText(this, toastId, Toast.LENGTH_LONG).show();
    }

    @Override
    public void update(Observable observable, Object data) {
        if (mWaitingFor == WAIT_NONE) {
            return;
        }
        if (data == null) {
            // On failure the body is null, so the status code of the last request picks the
            // message: 401 also clears the stored user, 404 has its own text, and every other
            // status gets the generic one.
            int status = mInternet.getLastStatusCode();
            if (status == 401) {
                // Abgelehnter User bleibt nicht gespeichert
                mSession.clearUserData();
                showForm(R.string.login_failed_toast_401);
            } else {
                showForm(status == 404 ? R.string.login_failed_toast_404 : R.string.login_failed_toast);
            }
            return;
        }

        if (mWaitingFor == WAIT_LOGIN) {
            try {
                // The login answer is a JSON object whose "user_id" becomes the current user; a
                // missing key or a body that is not JSON ends in the generic failure.
                mSession.setCurrUserId(new JSONObject((String) data).getInt("user_id"));
            } catch (JSONException e) {
                showForm(R.string.login_failed_toast);
                return;
            }
            mWaitingFor = WAIT_FLIGHTS;
            showProgress(R.string.login_progress_load_flights);
            // The flight list is requested within the session that the login just opened.
            mSession.loadFlights();
        } else {
            FlightsDataSource flightsDataSource = new FlightsDataSource(this);
            for (Flight f : Flight.parseJSONtoFlight((String) data)) {
                // Every flight is saved with the current user id, which FlightChooseActivity
                // filters by when it lists flights.
                flightsDataSource.createFlight(f.getId(), f.getDescription(), f.getTimeStamp(),
                        mSession.getCurrUserId());
            }
            mWaitingFor = WAIT_NONE;
            startActivity(new Intent(this, FlightChooseActivity.class));
            // Finishing keeps Back on the flight list from returning to the login screen.
            finish();
        }
    }
}
