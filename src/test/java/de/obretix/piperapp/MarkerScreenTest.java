/*
 * Exercises the marker screen through Robolectric: stored markers and their pictures, new markers
 * found by the background service, the notification that leads back to the flight, and picture
 * downloads after a tap. openFlight builds the same intent FlightChooseActivity sends, with the
 * flight and cookie extras. The alarm test follows the real chain: it fires the scheduled
 * PendingIntent, lets AlarmReceiver run on the main looper and then starts MyService from the
 * intent that was queued. The last test points piper.base_url at a local socket that cuts the
 * picture short, and it always restores the old value afterwards.
 */
package de.obretix.piperapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import de.obretix.piperapp.model.Flight;
import de.obretix.piperapp.model.Marker;
import de.obretix.piperapp.persistence.MarkersDataSource;
import de.obretix.piperapp.service.MyService;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Scanner;

import javax.imageio.ImageIO;

/** Die Marker eines Fluges, neue Marker im Hintergrund, die Benachrichtigung und die Bilder */
public class MarkerScreenTest extends StandInTest {

    private static final Flight FLIGHT = new Flight(1, "Rundflug Münsterland", 1386000000000L);

    private static Intent openFlight(String cookie) {
        return new Intent(app(), MainActivity.class).putExtra("flight", FLIGHT).putExtra("cookie", cookie);
    }

    private static ListView list(MainActivity activity) {
        return (ListView) activity.findViewById(android.R.id.list);
    }

    private static Drawable picture(ListView list, int position) {
        // Asks the adapter for a fresh row view, so each call binds the row again.
        return ((ImageView) list.getAdapter().getView(position, null, list).findViewById(R.id.imageView)).getDrawable();
    }

    private static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void storedMarkersAreListedWithTheCancelIconForServerPictures() throws Exception {
        MarkersDataSource mds = new MarkersDataSource(app());
        // Marker "Dom St. Paulus" keeps its picture on the server, while "Aasee" gets a local
        // file.
        mds.createMarker(PersistenceTest.marker(1, 1, "Dom St. Paulus"));
        Marker local = PersistenceTest.marker(2, 1, "Aasee");
        // Ein Foto in gewöhnlicher Größe
        File foto = data.resolveSibling("foto.jpg").toFile();
        // A large picture, 1800 by 1200 pixels, so the test can tell whether the row shows it
        // scaled down.
        ImageIO.write(new BufferedImage(1800, 1200, BufferedImage.TYPE_INT_RGB), "jpg", foto);
        local.setPicture_path(foto.getPath());
        local.setPictureIsLocal();
        mds.createMarker(local);

        ListView list = list(Robolectric.buildActivity(MainActivity.class, openFlight(null)).setup().get());

        assertEquals(Arrays.asList("Dom St. Paulus", "Aasee"), texts(list, R.id.descTextView));
        // A marker whose picture is still on the server shows the cancel icon.
        assertEquals(R.drawable.cancel, shadowOf(picture(list, 0)).getCreatedFromResId());
        Bitmap shown = ((BitmapDrawable) picture(list, 1)).getBitmap();
        // The shown bitmap is narrower than the 1800-pixel file, so the adapter decodes it at a
        // smaller size.
        assertTrue(shown.getWidth() < 1800);
        // Erneutes Binden der Zeile dekodiert das Bild nicht noch einmal
        assertSame(shown, ((BitmapDrawable) picture(list, 1)).getBitmap());
    }

    @Test
    public void firingTheAlarmAddsTheStandInsNewMarkerAndNotifies() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                openFlight(cookieFor("pilot@example.org", "geheim"))).setup().get();
        // A new marker described "Hafen" is appended after the screen has opened, so only the
        // background check can bring it into the list.
        Files.write(data, "marker\t4\t1\t51950000\t7620000\t1386001800000\tkirche.jpg\tHafen\n"
                .getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);

        // Fires the alarm that MainActivity scheduled through startMyService.
        shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
        // The broadcast is delivered on the main looper, where AlarmReceiver queues the service
        // start.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric does not run started services by itself, so the test builds MyService from
        // the queued intent.
        Robolectric.buildService(MyService.class, shadowOf(app()).getNextStartedService()).create().startCommand(0, 1);

        // The service works asynchronously, and its refresh broadcast reloads the list.
        waitFor(() -> texts(list(main), R.id.descTextView).contains("Hafen"));
        assertEquals(Arrays.asList("Dom St. Paulus", "Aasee", "Hafen"), texts(list(main), R.id.descTextView));
        // One notification reports the new marker.
        assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
    }

    @Test
    public void aRestartWithoutIntentDoesNotCrashTheService() {
        MyService service = Robolectric.buildService(MyService.class).create().get();
        // Android may pass a null intent when it restarts a service; neither onStartCommand nor
        // the work it posts may throw.
        service.onStartCommand(null, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theNotificationOpensTheFlight() throws Exception {
        String cookie = cookieFor("pilot@example.org", "geheim");
        Robolectric.buildService(MyService.class, new Intent(app(), MyService.class)
                .putExtra("flight", FLIGHT).putExtra("cookie", cookie)).create().startCommand(0, 1);
        // Started directly with the flight extras and without MainActivity, the service still
        // posts one notification.
        waitFor(() -> shadowOf(notifications()).size() == 1);

        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
        // A content intent may hold a stack of intents, and the last one is the screen that opens.
        Intent open = intents[intents.length - 1];
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(cookie, open.getStringExtra("cookie"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        // Opening the screen from the notification sets the session's current flight from the
        // extra.
        assertEquals(1, session().getCurrFlight().getId());
        assertEquals(Arrays.asList("Dom St. Paulus", "Aasee"), texts(list(main), R.id.descTextView));
    }

    @Test
    public void tappingAMarkerDownloadsItsPicture() throws Exception {
        new MarkersDataSource(app()).createMarker(PersistenceTest.marker(1, 1, "Dom St. Paulus"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                openFlight(cookieFor("pilot@example.org", "geheim"))).setup().get();

        // The tapped marker's picture is still on the server, so the tap starts a download and
        // shows the loading view.
        shadowOf(list(main)).performItemClick(0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.load_status).getVisibility());

        waitFor(() -> main.findViewById(R.id.load_status).getVisibility() == View.GONE);
        assertTrue(new MarkersDataSource(app()).getAllMarkerForFlightId(1).get(0).isPictureOnLocal());
        // The row now shows the downloaded picture, which is 64 pixels wide.
        assertEquals(64, ((BitmapDrawable) picture(list(main), 0)).getBitmap().getWidth());
    }

    @Test
    public void aDroppedPictureDownloadLeavesTheMarkerOnTheServer() throws Exception {
        new MarkersDataSource(app()).createMarker(PersistenceTest.marker(1, 1, "Dom St. Paulus"));
        // Any cookie will do, because the local socket below never reads it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, openFlight("session=x")).setup().get();
        try (ServerSocket socket = new ServerSocket(0)) {
            // Die Verbindung bricht nach einem Teil des Bildes ab
            new Thread(() -> {
                try (Socket client = socket.accept()) {
                    Scanner request = new Scanner(client.getInputStream());
                    // Reads request lines up to the blank line that ends the headers.
                    while (!request.nextLine().isEmpty()) { }
                    OutputStream out = client.getOutputStream();
                    // The chunk header announces more bytes than the 100 that follow; closing the
                    // socket at the end of the try block then cuts the body short.
                    out.write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n3b4\r\n".getBytes(StandardCharsets.US_ASCII));
                    out.write(Arrays.copyOf(Files.readAllBytes(data.resolveSibling("kirche.jpg")), 100));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }).start();
            // Points the app at the local socket, and the finally block puts baseUrl back even if
            // waiting fails.
            System.setProperty("piper.base_url", "http://127.0.0.1:" + socket.getLocalPort() + "/rest/");

            shadowOf(list(main)).performItemClick(0);
            waitFor(() -> main.findViewById(R.id.load_status).getVisibility() == View.GONE);
        } finally {
            System.setProperty("piper.base_url", baseUrl);
        }
        // The broken download must leave the picture marked as being on the server.
        assertFalse(new MarkersDataSource(app()).getAllMarkerForFlightId(1).get(0).isPictureOnLocal());
    }
}
