/*
 * Background service that checks the current flight for new markers. onStartCommand takes the
 * cookie and flight from the intent extras and posts one check on a Handler. The check sends a
 * GetLandmarksAction through the InternetController with this service as listener. onFinished
 * compares the server's marker count with the local database, inserts missing markers, then shows
 * a notification. It always broadcasts SERVICE_RESULT with REFRESH_KEY set to 1 for new markers or
 * 2 for none.
 */
package de.obretix.piperapp.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import de.obretix.piperapp.MainActivity;
import de.obretix.piperapp.R;
import de.obretix.piperapp.controller.PiperApplication;
import de.obretix.piperapp.model.Flight;
import de.obretix.piperapp.model.Marker;
import de.obretix.piperapp.persistence.MarkersDataSource;
import de.obretix.piperapp.processing.action.Action;
import de.obretix.piperapp.processing.action.ProgressListener;
import de.obretix.piperapp.processing.action.impl.GetLandmarksAction;

import java.util.ArrayList;

/**
 * 
 * Der Background Service vergleicht die Anzahl der Marker des aktuellen Fluges auf dem Server mit dem lokalen Stand.
 *
 */
public class MyService extends Service implements ProgressListener
{

    /**
     * Flag um das refresh des Fragments zu triggern.
     */
    public static final  String REFRESH_KEY              = "REFRESH_UI";
    /**
     * Action, auf das das BroadcastReceiver des Fragments horchen muss.
     */
    public static final  String SERVICE_RESULT           = "de.obretix.piperapp.service.REQUEST_PROCESSED";

    
    private LocalBroadcastManager broadcaster;
    /**
     * Created with the service, so the posted runnable runs on the main thread.
     */
    private Handler               mHandler               = new Handler();
    private String                mCookie;
    private Flight                currFlight;
    /**
     * A fixed id, so each new notification replaces the previous one instead of stacking.
     */
    private int                   notificationId         = 9999;

    @Override
    public IBinder onBind( Intent intent )
    {
        return null;
    }

    /**
     * Lade alle Marker des aktuellen Fluges.
     */
    private void loadMarkers()
    {
        // Standard routine um eine Action an den Server abzusenden.
        PiperApplication app = (PiperApplication) getApplicationContext();
        // Depends on mCookie and currFlight having been set by onStartCommand first.
        GetLandmarksAction action =
                new GetLandmarksAction( app.getBase_url(), mCookie,
                        currFlight.getId() );
        // The reply comes back asynchronously to onFinished or onFailed of this service.
        app.getController().getInternetControllerInstance()
                .executeAction( action, this, getApplicationContext() );

    }

    /**
     * Runnable, welches im Hintergrund aktualisierte Marker vom Server zieht.
     */
    private Runnable checkForNewMarkers = new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                loadMarkers();
                                            }
                                        };

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance( this );
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        // Drops a check that is still pending, so repeated start commands never queue two checks
        // at once.
        mHandler.removeCallbacks( checkForNewMarkers );

        // Neustart durch das System ohne Intent: nichts abzufragen, der nächste Alarm startet neu
        if ( intent == null )
        {
            return START_NOT_STICKY;
        }

        // Both extras are required: "cookie" is sent with the request, and "flight" supplies the
        // id that selects the markers.
        mCookie = intent.getExtras().getString( "cookie" );
        currFlight = (Flight) intent.getExtras().getSerializable( "flight" );
        // Runs the check exactly once per start command, because the runnable does not post itself
        // again.
        mHandler.post( checkForNewMarkers );
        return super.onStartCommand( intent, flags, startId );
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onProgress( Action action, int state, int amount, int progress )
    {
    }

    @Override
    public void onFinished( Action action, String result )
    {
        // The server's markers are counted against the locally stored ones for the same flight;
        // for example, 5 on the server against 3 locally counts as new markers.
        ArrayList<Marker> markers = Marker.getMarkersFromJSON( result );
        MarkersDataSource mds = new MarkersDataSource( getApplicationContext() );

        // Neue Marker vorhanden?
        if ( markers.size() > mds.getAllMarkerForFlightId( currFlight.getId() ).size() )
        {
            Toast.makeText( this, "Neue Marker gefunden", Toast.LENGTH_SHORT ).show();
            // Alle marker einfügen.
            for ( Marker m : markers )
            {
                // Each marker gets the current flight's id before insertion, and markers already
                // stored are skipped, so only the missing ones are added.
                m.setFlight_id( currFlight.getId() );
                // nur einfügen wenn noch nicht exisiert
                mds.insertIfNotExistMarker( m );
            }

            // Aktualisiere den aktuellen Flug
            currFlight.setMarkers( (ArrayList<Marker>) mds.getAllMarkerForFlightId( currFlight
                    .getId() ) );

            buildNotificationNewMarker();
            Intent i = new Intent( SERVICE_RESULT );
            // 1 tells the fragment's receiver that new markers were stored; 2 below means nothing
            // changed.
            i.putExtra( REFRESH_KEY, 1 );
            broadcaster.sendBroadcast( i );

        }
        else
        {
            Intent i = new Intent( SERVICE_RESULT );
            i.putExtra( REFRESH_KEY, 2 );
            broadcaster.sendBroadcast( i );
        }
        // The data source is closed on both branches, after all reads and inserts.
        mds.close();
    }

    /**
     * Baut eine neue Benachricht.
     */
    private void buildNotificationNewMarker()
    {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder( this )
                        .setSmallIcon( R.drawable.icon_bw )
                        .setContentTitle( "Sehgans" )
                        .setContentText(
                                "Neue Landmarke gefunden" );

        // Tapping the notification opens MainActivity with the updated flight and the cookie.
        // TaskStackBuilder adds MainActivity's declared parents as the back stack.
        Intent resultIntent = new Intent( this, MainActivity.class );
        resultIntent.putExtra( "flight", currFlight );
        resultIntent.putExtra( "cookie", mCookie );

        TaskStackBuilder stackBuilder = TaskStackBuilder.create( this );

        stackBuilder.addParentStack( MainActivity.class );
        stackBuilder.addNextIntent( resultIntent );

        // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with request code
        // 0, so the latest flight data is delivered.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                        );

        mBuilder.setContentIntent( resultPendingIntent );
        // The notification disappears once it is tapped.
        mBuilder.setAutoCancel( true );

        // Benachrichtigung anzeigen
        NotificationManager mNotificationManager = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );
        mNotificationManager.notify( notificationId, mBuilder.build() );
    }

    /**
     * Failures are ignored, so no broadcast is sent and the fragment is not refreshed after a
     * failed check.
     */
    @Override
    public void onFailed( Action action, int state )
    {
    }

}
