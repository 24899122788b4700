package de.obretix.piperapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import de.obretix.piperapp.model.Flight;
import de.obretix.piperapp.model.Marker;
import de.obretix.piperapp.persistence.FlightsDataSource;
import de.obretix.piperapp.persistence.MarkersDataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Die Regeln für das JSON der Marker und die lokale Datenbank */
@RunWith(RobolectricTestRunner.class)
public class PersistenceTest {

    private final Context context = RuntimeEnvironment.getApplication();

    static Marker marker(int id, int flightId, String description) {
        Marker m = new Marker();
        m.setId(id);
        m.setFlight_id(flightId);
        m.setDescription(description);
        m.setPicture_path("kirche.jpg");
        m.setTimestamp(1386000600000L);
        return m;
    }

    @Test
    public void markersFromJsonReadsGoodEntriesAndStopsAtMalformed() {
        List<Marker> good = Marker.getMarkersFromJSON("[{\"marker_id\":7,\"latitude\":51962500,"
                + "\"longitude\":7625800,\"description\":\"Dom\",\"timestamp\":1386000600000,"
                + "\"picture_path\":\"dom.jpg\"}]");
        assertEquals(1, good.size());
        Marker m = good.get(0);
        assertEquals(7, m.getId());
        assertEquals(51962500, m.getLat());
        assertEquals(7625800, m.getLon());
        assertEquals("Dom", m.getDescription());
        assertEquals(1386000600000L, m.getTimestamp());
        assertEquals("dom.jpg", m.getPicture_path());
        assertFalse(m.isPictureOnLocal());

        List<Marker> partly = Marker.getMarkersFromJSON("[{\"marker_id\":1,\"latitude\":1,\"longitude\":2,"
                + "\"description\":\"a\",\"timestamp\":3,\"picture_path\":\"p\"},{\"marker_id\":2}]");
        assertEquals(1, partly.size());
        assertEquals(1, partly.get(0).getId());

        assertTrue(Marker.getMarkersFromJSON("kein JSON").isEmpty());
    }

    @Test
    public void markersKeepLocalPathApartAndAreInsertedOnce() {
        MarkersDataSource mds = new MarkersDataSource(context);
        assertTrue(mds.createMarker(marker(1, 5, "Dom")));
        assertTrue(mds.createMarker(marker(2, 5, "Aasee")));

        Marker local = marker(1, 5, "Dom");
        local.setPicture_path("/sdcard/PiperApp/1.jpg");
        local.setPictureIsLocal();
        assertTrue(mds.updateMarker(local));

        mds.insertIfNotExistMarker(marker(2, 5, "doppelt"));
        mds.insertIfNotExistMarker(marker(3, 5, "Schloss"));

        List<Marker> stored = mds.getAllMarkerForFlightId(5);
        assertEquals(3, stored.size());
        assertTrue(stored.get(0).isPictureOnLocal());
        assertEquals("/sdcard/PiperApp/1.jpg", stored.get(0).getPicture_path());
        assertFalse(stored.get(1).isPictureOnLocal());
        assertEquals("kirche.jpg", stored.get(1).getPicture_path());
        assertEquals("Aasee", stored.get(1).getDescription());
        assertEquals("Schloss", stored.get(2).getDescription());
        assertTrue(mds.getAllMarkerForFlightId(6).isEmpty());

        // Wieder ein Bild auf dem Server: der lokale Pfad gilt nicht mehr
        assertTrue(mds.updateMarker(marker(1, 5, "Dom")));
        assertFalse(mds.getAllMarkerForFlightId(5).get(0).isPictureOnLocal());
        assertEquals("kirche.jpg", mds.getAllMarkerForFlightId(5).get(0).getPicture_path());
    }

    @Test
    public void flightsAreStoredOncePerIdAndListedPerUser() {
        FlightsDataSource fds = new FlightsDataSource(context);
        assertNotNull(fds.createFlight(1, "Rundflug", 1386000000000L, 1));
        assertNull(fds.createFlight(1, "nochmal", 1386000000000L, 1));
        assertNotNull(fds.createFlight(2, "Fotoflug", 1387000000000L, 2));

        List<Flight> flights = fds.getAllFlights(1);
        assertEquals(1, flights.size());
        assertEquals("Rundflug", flights.get(0).getDescription());
        assertEquals(Long.valueOf(1386000000000L), flights.get(0).getTimeStamp());
    }
}
