/*
 * Drives the sign-in, flight-list and logout screens through Robolectric, using the data file and
 * helpers of StandInTest. signIn builds a fresh LoginActivity, fills the form and taps the button.
 * The tests then follow the started intents with nextStartedActivity and build the next screen
 * from them. Some tests prepare the session or the database directly so they can begin mid-flow,
 * for example with a cookie from cookieFor. Asynchronous outcomes such as toasts and the
 * server-side logout are awaited with waitFor.
 */
package de.obretix.piperapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import de.obretix.piperapp.persistence.FlightsDataSource;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

/** Anmelden, Flugliste, Flug öffnen und Abmelden gegen den Stand-in */
public class LoginFlowTest extends StandInTest {

    /**
     * setup runs onCreate through onResume, so the activity already observes the session when the
     * click sends the request.
     */
    private static LoginActivity signIn(String email, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.sign_in_button).performClick();
        return activity;
    }

    private static String error(LoginActivity activity, int viewId) {
        CharSequence error = ((EditText) activity.findViewById(viewId)).getError();
        // getError returns null when no error is set, which the tests check with assertNull.
        return error == null ? null : error.toString();
    }

    @Test
    public void goodCredentialsEndOnTheUsersFlightList() throws Exception {
        signIn("pilot@example.org", "geheim");

        Intent next = nextStartedActivity();
        assertEquals(FlightChooseActivity.class.getName(), next.getComponent().getClassName());
        FlightChooseActivity flights = Robolectric.buildActivity(FlightChooseActivity.class, next).setup().get();
        // Two flights are expected; the second has no description, so its row shows the
        // flight_has_no_desc text.
        assertEquals(Arrays.asList("Rundflug Münsterland", app().getString(R.string.flight_has_no_desc)),
                texts((ListView) flights.findViewById(R.id.flight_choose_listview), R.id.flightlistdescription));
    }

    @Test
    public void reservedCharactersInThePasswordSignIn() throws Exception {
        // Appends a user whose password holds a space, '&' and '+', characters that carry meaning
        // in form-encoded parameters, so they must reach the server unchanged.
        Files.write(data, "user\t3\tgast@example.org\tKurs 270&+5\n".getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.APPEND);
        signIn("gast@example.org", "Kurs 270&+5");

        assertEquals(FlightChooseActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        // Id 3 is the one given in the appended row, which shows that the login answer was read.
        assertEquals(Integer.valueOf(3), session().getCurrUserId());
    }

    @Test
    public void storedUserIsSignedInWithoutTheForm() throws Exception {
        // Storing the user is enough: onCreate signs in without the form, which is hidden at once.
        session().setNewUserData("fotograf@example.org", "kamera");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.login_form).getVisibility());

        assertEquals(FlightChooseActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        // The stored credentials belong to the user with id 2 in the test data.
        assertEquals(Integer.valueOf(2), session().getCurrUserId());
    }

    @Test
    public void wrongPasswordShowsThe401ToastAndTheForm() throws Exception {
        LoginActivity activity = signIn("pilot@example.org", "falsch");

        // The 401 answer arrives asynchronously, so the test waits for the toast before checking
        // its text.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app().getString(R.string.login_failed_toast_401), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_form).getVisibility());
        // A rejected user is removed from storage, so the next start shows the form again.
        assertFalse(session().hasStoredUser());
    }

    @Test
    public void emptyOrInvalidFieldsSendNothing() {
        // Each step fixes one field and breaks another: empty email, then an email without '@',
        // then a valid email with an empty password, after which the email error must be gone.
        LoginActivity activity = signIn("", "geheim");
        assertEquals(app().getString(R.string.error_field_required), error(activity, R.id.email));

        ((EditText) activity.findViewById(R.id.email)).setText("pilot.example.org");
        activity.findViewById(R.id.sign_in_button).performClick();
        assertEquals(app().getString(R.string.error_invalid_email), error(activity, R.id.email));

        ((EditText) activity.findViewById(R.id.email)).setText("pilot@example.org");
        ((EditText) activity.findViewById(R.id.password)).setText("");
        activity.findViewById(R.id.sign_in_button).performClick();
        assertNull(error(activity, R.id.email));
        assertEquals(app().getString(R.string.error_field_required), error(activity, R.id.password));

        // No invalid attempt may store the user or hide the form.
        assertFalse(session().hasStoredUser());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_form).getVisibility());
    }

    @Test
    public void offlineSignInShowsTheToastAndTheForm() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the sign-in ends before any request, so the toast exists without
        // waiting.
        shadowOf(cm).setActiveNetworkInfo(null);
        LoginActivity activity = signIn("pilot@example.org", "geheim");

        assertEquals(app().getString(R.string.login_failed_toast), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_form).getVisibility());
    }

    @Test
    public void tappingAFlightOpensMainActivityWithItsMarkers() throws Exception {
        // The cookie, the user and the flight row are set up directly, skipping the sign-in.
        session().setCookie(cookieFor("pilot@example.org", "geheim"));
        session().setCurrUserId(1);
        new FlightsDataSource(app()).createFlight(1, "Rundflug Münsterland", 1386000000000L, 1);
        FlightChooseActivity flights = Robolectric.buildActivity(FlightChooseActivity.class).setup().get();

        shadowOf((ListView) flights.findViewById(R.id.flight_choose_listview)).performItemClick(0);
        // The loading view shows as soon as the tap starts the marker request.
        assertEquals(View.VISIBLE, flights.findViewById(R.id.load_status_flight).getVisibility());

        Intent next = nextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // The markers are fetched from the server for this flight, stored, and read back from the
        // database by MainActivity.
        assertEquals(Arrays.asList("Dom St. Paulus", "Aasee"),
                texts((ListView) main.findViewById(android.R.id.list), R.id.descTextView));
    }

    @Test
    public void logoutEndsTheSessionAndShowsTheForm() throws Exception {
        String cookie = cookieFor("pilot@example.org", "geheim");
        session().setCookie(cookie);
        session().setCurrUserId(1);
        session().setNewUserData("pilot@example.org", "geheim");
        // The service is started so that the test can check that logout cancels its alarm.
        app().startMyService();
        FlightChooseActivity flights = Robolectric.buildActivity(FlightChooseActivity.class).setup().get();

        flights.onBackPressed();
        // The dialog's first button is the one that logs out.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_logout_button1).performClick();

        assertFalse(session().hasStoredUser());
        assertFalse(session().isLoggedIn());
        // No alarm remains after logout, so background checks stop.
        assertNull(shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        Intent next = nextStartedActivity();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_form).getVisibility());
        // The old cookie is rejected once the asynchronous logout has reached the server.
        waitFor(() -> request("flight/flights", cookie).getResponseCode() == 401);
    }
}
