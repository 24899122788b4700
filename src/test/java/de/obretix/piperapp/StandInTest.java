package de.obretix.piperapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import de.obretix.piperapp.controller.PiperApplication;
import de.obretix.piperapp.controller.SessionController;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Startet den Stand-in-Server aus stubs/ auf einer Kopie der Beispieldaten, richtet die App
 * per piper.base_url auf ihn aus und meldet das Netz als verbunden, wie auf einem Telefon.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {

    protected static Path data;
    protected static String baseUrl;
    private static Process server;

    @BeforeClass
    public static void startStandIn() throws IOException {
        Path dir = Files.createTempDirectory("piper");
        data = dir.resolve("piper.txt");
        Files.copy(Paths.get("stubs/piper.txt"), data);
        Files.copy(Paths.get("stubs/kirche.jpg"), dir.resolve("kirche.jpg"));
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/PiperServer.java", data.toString(), String.valueOf(port))
                .redirectErrorStream(true).start();
        // Die erste Zeile meldet den gestarteten Server
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        baseUrl = "http://127.0.0.1:" + port + "/rest/";
        System.setProperty("piper.base_url", baseUrl);
    }

    @AfterClass
    public static void stopStandIn() {
        server.destroy();
    }

    @Before
    public void resetDataAndConnect() throws IOException {
        Files.copy(Paths.get("stubs/piper.txt"), data, StandardCopyOption.REPLACE_EXISTING);
        connectNetwork();
    }

    /** Meldet das Netz als verbunden, wie auf einem Telefon */
    static void connectNetwork() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    protected static PiperApplication app() {
        return (PiperApplication) RuntimeEnvironment.getApplication();
    }

    protected static SessionController session() {
        return app().getController().getSessionControllerInstance();
    }

    /** Lässt den Main-Looper laufen, bis die Bedingung gilt (höchstens 20 s) */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("Zeit abgelaufen", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /** Wartet auf die nächste gestartete Activity */
    protected static Intent nextStartedActivity() throws Exception {
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Meldet sich direkt beim Stand-in an und gibt den Cookie der Session zurück */
    protected static String cookieFor(String email, String password) throws IOException {
        String cookie = request("user/login?email=" + email + "&password=" + password, null)
                .getHeaderField("Set-Cookie");
        return cookie.substring(0, cookie.indexOf(';'));
    }

    protected static HttpURLConnection request(String path, String cookie) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        return connection;
    }

    /** Die Texte einer Spalte, wie die Liste sie zeigt */
    protected static List<String> texts(ListView list, int textViewId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView view = (TextView) list.getAdapter().getView(i, null, list).findViewById(textViewId);
            texts.add(view.getText().toString());
        }
        return texts;
    }
}
