/*
 * Shows the markers of one flight from the local database and keeps that list current. onCreate
 * writes the flight and cookie extras into the shared SessionController, so later session requests
 * act for that flight, and then starts the background service. A local broadcast with REFRESH_KEY
 * set to 1 reloads the list from the database. Tapping a marker whose picture is still on the
 * server asks the session to download it, and update stores the returned file path.
 * mDownloadMarker allows only one download at a time.
 */
package de.obretix.piperapp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import de.obretix.piperapp.controller.PiperApplication;
import de.obretix.piperapp.controller.SessionController;
import de.obretix.piperapp.custom_ui.MarkerAdapter;
import de.obretix.piperapp.model.Flight;
import de.obretix.piperapp.model.Marker;
import de.obretix.piperapp.persistence.MarkersDataSource;
import de.obretix.piperapp.service.MyService;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * Die Marker eines Fluges (Extras "flight" und "cookie"). Startet die Suche nach neuen Markern
 * im Hintergrund und lädt das Bild eines Markers beim Antippen.
 */
public class MainActivity extends Activity implements Observer {

    private SessionController mSession;
    private MarkersDataSource mMarkersDataSource;
    private Flight mFlight;
    private MarkerAdapter mAdapter;
    private View mLoadStatusView;
    /** Marker, dessen Bild gerade geladen wird */
    private Marker mDownloadMarker;

    /**
     * Reloads only when the broadcast's REFRESH_KEY extra is 1; a missing extra reads as 0 and is
     * ignored.
     */
    private BroadcastReceiver mServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getIntExtra(MyService.REFRESH_KEY, 0) == 1) {
                showMarkers();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mSession = ((PiperApplication) getApplication()).getController().getSessionControllerInstance();
        mFlight = (Flight) getIntent().getSerializableExtra("flight");
        // Taking flight and cookie from the intent lets a notification open this screen without
        // passing through the flight list.
        mSession.setCurrFlight(mFlight);
        mSession.setCookie(getIntent().getStringExtra("cookie"));
        mMarkersDataSource = new MarkersDataSource(this);

        mLoadStatusView = findViewById(R.id.load_status);
        mAdapter = new MarkerAdapter(this, R.layout.list_view_item_marker, new ArrayList<Marker>());
        ListView listView = (ListView) findViewById(android.R.id.list);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Marker m = mAdapter.getItem(position);
                // Taps are ignored for markers whose picture is already local and while another
                // download is pending.
                if (!m.isPictureOnLocal() && mDownloadMarker == null) {
                    mDownloadMarker = m;
                    mLoadStatusView.setVisibility(View.VISIBLE);
                    mSession.downloadPictureForMarker(m);
                }
            }
        });
        // The list is filled before the service starts, so stored markers show at once.
        showMarkers();

        ((PiperApplication) getApplication()).startMyService();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mSession.addObserver(this);
        // The observer and the receiver are registered only while the activity is in the
        // foreground, and onPause removes both.
        LocalBroadcastManager.getInstance(this).registerReceiver(mServiceReceiver,
                new IntentFilter(MyService.SERVICE_RESULT));
    }

    @Override
    protected void onPause() {
        mSession.deleteObserver(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mServiceReceiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Frees the bitmaps the adapter decoded for its rows.
        mAdapter.recycleBitmaps();
        super.onDestroy();
    }

    private void showMarkers() {
        // Clearing first makes each refresh replace the rows instead of appending to them.
        mAdapter.clear();
        mAdapter.addAll(mMarkersDataSource.getAllMarkerForFlightId(mFlight.getId()));
    }

    /**
     * Antwort auf downloadPictureForMarker: der Pfad der gespeicherten Datei
     */
    @Override
    public void update(Observable observable, Object data) {
        // A null mDownloadMarker means no download was started here, so the notification answers
        // some other request.
        if (mDownloadMarker == null) {
            return;
        }
        mLoadStatusView.setVisibility(View.GONE);
        // A null path means the download failed; the marker stays on the server and can be tapped
        // again.
        if (data != null) {
            mDownloadMarker.setPicture_path((String) data);
            mDownloadMarker.setPictureIsLocal();
            mMarkersDataSource.updateMarker(mDownloadMarker);
            showMarkers();
        }
        // Cleared in both cases so that the next tap can start a new download.
        mDownloadMarker = null;
    }
}
