/*
 * Lists the signed-in user's flights from the local database and, on a tap, fetches that flight's
 * markers through the shared SessionController before opening MainActivity. The activity observes
 * the session only between onResume and onPause. The mLoadingMarkers flag ties the next
 * notification to the tap that started it, so other session notifications are dropped. Fetched
 * markers are stored under the chosen flight's id, and then MainActivity is started with the
 * flight and the session cookie as extras. Back opens a dialog whose first button ends the session
 * and returns to LoginActivity.
 */
package de.obretix.piperapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import de.obretix.piperapp.controller.PiperApplication;
import de.obretix.piperapp.controller.SessionController;
import de.obretix.piperapp.custom_ui.FlightAdapter;
import de.obretix.piperapp.model.Flight;
import de.obretix.piperapp.model.Marker;
import de.obretix.piperapp.persistence.FlightsDataSource;
import de.obretix.piperapp.persistence.MarkersDataSource;

import java.util.Observable;
import java.util.Observer;

/**
 * Liste der Flüge des angemeldeten Users. Ein Flug wird mit seinen Markern geöffnet,
 * Zurück fragt nach dem Logout.
 */
public class FlightChooseActivity extends Activity implements Observer {

    private SessionController mSession;
    private ListView mListView;
    private View mLoadStatusView;
    /**
     * Set on a tap and cleared by the first update that follows; while it is false, update ignores
     * every notification.
     */
    private boolean mLoadingMarkers = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flight_choose);

        mSession = ((PiperApplication) getApplication()).getController().getSessionControllerInstance();
        mLoadStatusView = findViewById(R.id.load_status_flight);
        mListView = (ListView) findViewById(R.id.flight_choose_listview);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The flight is put into the session before loadMarkers, because update reads it
                // back from there to label the markers and to build the intent.
                mSession.setCurrFlight((Flight) parent.getItemAtPosition(position));
                mLoadStatusView.setVisibility(View.VISIBLE);
                mLoadingMarkers = true;
                mSession.loadMarkers();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        mSession.addObserver(this);
        // The adapter is rebuilt from the database rows of the current user on every resume, so
        // flights saved by LoginActivity appear here.
        mListView.setAdapter(new FlightAdapter(this, R.layout.list_view_item_flight,
                new FlightsDataSource(this).getAllFlights(mSession.getCurrUserId())));
    }

    @Override
    protected void onPause() {
        mSession.deleteObserver(this);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_logout);
        dialog.findViewById(R.id.dialog_logout_button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logout, clearing the stored credentials and stopping the service all happen
                // before LoginActivity starts, so its onCreate finds no stored user and shows the
                // form.
                mSession.logout();
                mSession.clearUserData();
                ((PiperApplication) getApplication()).stopMyService();
                dialog.dismiss();
                startActivity(new Intent(FlightChooseActivity.this, LoginActivity.class));
                // Finishing removes the flight list from the back stack.
                finish();
            }
        });
        dialog.findViewById(R.id.dialog_logout_button2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Antwort auf loadMarkers: Marker speichern und den Flug öffnen
     */
    @Override
    public void update(Observable observable, Object data) {
        if (!mLoadingMarkers) {
            return;
        }
        mLoadingMarkers = false;
        mLoadStatusView.setVisibility(View.GONE);
        // A null result means the marker request failed; the user stays on the list and may tap
        // again.
        if (data == null) {
            Toast.makeText(this, R.string.login_failed_toast, Toast.LENGTH_LONG).show();
            return;
        }

        Flight flight = mSession.getCurrFlight();
        MarkersDataSource markersDataSource = new MarkersDataSource(this);
        for (Marker m : Marker.getMarkersFromJSON((String) data)) {
            // The parsed markers carry no flight id, so each one gets the current flight's id
            // here; insertIfNotExistMarker keeps a second opening of the same flight from adding
            // duplicates.
            m.setFlight_id(flight.getId());
            markersDataSource.insertIfNotExistMarker(m);
        }

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("flight", flight);
        intent.putExtra("cookie", mSession.getCookie());
        // This activity is not finished, so Back in MainActivity returns to the list.
        startActivity(intent);
    }
}
