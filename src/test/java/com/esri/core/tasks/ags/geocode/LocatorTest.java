/*
 * Runs Locator and the internal geocode tasks against one RestStandIn server that the whole class
 * shares: it is started before the first test and closed after the last. The early tests send
 * addresses or points and check the candidates that the server scores from its three known places.
 * The later tests register fixed replies under their own path prefixes to exercise the candidate
 * parser on key order, unknown fields and a reply that is not an object. One test reaches the
 * default service through the JVM-wide HTTP proxy properties.
 */
package com.esri.core.tasks.ags.geocode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import arcgis.RestStandIn;

import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ags.geocode.BatchGeocodeParameters;
import com.esri.core.internal.tasks.ags.geocode.BatchGeocodeTask;
import com.esri.core.internal.tasks.geocode.GeocodeParams;
import com.esri.core.internal.tasks.geocode.ReverseGeocodeParams;
import com.esri.core.io.EsriServiceException;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class LocatorTest {

    /**
     * Fixed replies added with reply() stay registered until close, so each test that adds one
     * uses a path prefix that no other test calls.
     */
    private static RestStandIn server;
    private static String url;

    @BeforeClass
    public static void start() throws Exception {
        server = RestStandIn.start();
        url = server.url() + "/arcgis/rest/services/World/GeocodeServer";
    }

    @AfterClass
    public static void stop() {
        server.close();
    }

    @Test
    public void geocodeGivesScoredCandidatesWithLocations() throws Exception {
        Map<String, String> address = new HashMap<String, String>();
        address.put("Address", "380 New York St");
        address.put("City", "Redlands");
        // Every word of 380 New York St, Redlands matches the first place, which scores 100. 100
        // Main St, Redlands shares only st and redlands, and 1 Main St, Riverside shares only st,
        // so all three places come back, best first.
        List<LocatorGeocodeResult> found = new Locator(url).geocode(address, null);
        assertEquals(3, found.size());
        LocatorGeocodeResult best = found.get(0);
        assertEquals("380 New York St, Redlands", best.getAddress());
        assertEquals(100, best.getScore());
        assertEquals(-117.1956, best.getLocation().getX(), 1e-9);
        assertEquals(4326, best.getSpatialreference().getID());
        assertTrue(found.get(1).getScore() < 100);
    }

    @Test
    public void reverseGeocodeGivesTheNearestAddress() {
        // The nearest place is 100 Main St at (-117.1817, 34.0555), about 0.006 degrees away,
        // against about 0.017 for 380 New York St.
        LocatorReverseGeocodeResult r = new Locator(url).reverseGeocode(new Point(-117.18, 34.05), 100);
        assertEquals("100 Main St", r.getAddressFields().get("Address"));
        assertEquals("Redlands", r.getAddressFields().get("City"));
        assertEquals(34.0555, r.getLocation().getY(), 1e-9);
    }

    @Test
    public void findAndBatchGeocode() throws Exception {
        LocatorFindParameters find = new LocatorFindParameters("Main St Riverside");
        // 1 Main St, Riverside matches all three search words, so with one location allowed it is
        // the only result.
        find.setMaxLocations(1);
        List<LocatorGeocodeResult> found = new Locator(url).find(find);
        assertEquals(1, found.size());
        assertEquals("1 Main St, Riverside", found.get(0).getAddress());
        assertEquals(100, found.get(0).getScore());

        BatchGeocodeParameters batch = new BatchGeocodeParameters();
        // The server leaves each record's OBJECTID out of the search words and echoes it as
        // ResultID, which is checked on the second record.
        batch.addresses = Arrays.asList(Collections.singletonMap("Address", "380 New York St"),
                Collections.singletonMap("Address", "1 Main St Riverside"));
        BatchGeocodeResult result = new BatchGeocodeTask(batch, url, null).geocodeAddresses();
        assertEquals(2, result.getLocations().size());
        LocatorGeocodeResult second = (LocatorGeocodeResult) result.getLocations().get(1);
        assertEquals("1 Main St, Riverside", second.getAddress());
        assertEquals("1", second.getAttributes().get("ResultID"));
    }

    @Test
    public void theDefaultServiceIsReachedThroughTheRunsProxySetting() throws Exception {
        // Points the JVM's HTTP proxy at the local server, so the info request of new Locator() is
        // answered by the server's GeocodeServer reply, whose first address field is Address. The
        // finally clears both properties so that later tests connect directly.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        try {
            assertEquals("Address", new Locator().getInfo().getAddressFields().get(0).getName());
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    @Test
    public void theGeocodeTaskVariantsReadTheSameReplies() throws Exception {
        // The internal FindAddressCandidatesTask and ReverseGeocodeTask must read the same
        // replies: 1 Main St Riverside is the top SingleLine candidate, and (-117.39, 33.98) lies
        // nearest the Riverside place.
        List<com.esri.core.tasks.geocode.LocatorGeocodeResult> found =
                new com.esri.core.internal.tasks.geocode.FindAddressCandidatesTask(
                        new GeocodeParams(Collections.singletonMap("SingleLine", "1 Main St Riverside")),
                        url, null).findAddressCandidates();
        assertEquals("1 Main St, Riverside", found.get(0).getAddress());
        ReverseGeocodeParams at = new ReverseGeocodeParams();
        at.location = new Point(-117.39, 33.98);
        assertEquals("Riverside", new com.esri.core.internal.tasks.geocode.ReverseGeocodeTask(at, url, null)
                .reverseGeocode().getAddressFields().get("City"));
    }

    /**
     * The odd object nests its own score key, so reading 90 shows that only the candidate's
     * top-level score was taken.
     */
    private static final String CANDIDATE =
            "{\"address\":\"A\",\"location\":{\"x\":1,\"y\":2},\"score\":90,\"odd\":{\"score\":[1]}}";

    @Test
    public void theSpatialReferenceMayComeBeforeOrAfterTheCandidates() throws Exception {
        server.reply("/after/GeocodeServer/findAddressCandidates",
                "{\"candidates\":[" + CANDIDATE + "],\"spatialReference\":{\"wkid\":3857}}");
        server.reply("/before/GeocodeServer/findAddressCandidates",
                "{\"spatialReference\":{\"wkid\":3857},\"candidates\":[" + CANDIDATE + "]}");
        // The requested wkid must reach the candidates whichever of the two keys comes first, and
        // the assertion message names the failing order.
        for (String order : new String[] {"after", "before"}) {
            List<LocatorGeocodeResult> found = new Locator(server.url() + "/" + order + "/GeocodeServer")
                    .geocode(new HashMap<String, String>(), null, SpatialReference.create(3857));
            assertEquals(order, 3857, found.get(0).getSpatialreference().getID());
        }
    }

    @Test
    public void unknownFieldsAreSkipped() throws Exception {
        // The extra object's own candidates array and the nested list must be skipped, leaving the
        // one top-level candidate.
        server.reply("/unknown/GeocodeServer/findAddressCandidates", "{\"extra\":{\"candidates\":[{}]},"
                + "\"list\":[[1],{\"a\":2}],\"candidates\":[" + CANDIDATE + "],\"n\":5}");
        List<LocatorGeocodeResult> found =
                new Locator(server.url() + "/unknown/GeocodeServer").geocode(new HashMap<String, String>(), null);
        assertEquals(1, found.size());
        assertEquals(90, found.get(0).getScore());
        assertEquals("A", found.get(0).getAddress());
    }

    @Test(expected = EsriServiceException.class)
    public void aReplyThatIsNoObjectRaisesEsriServiceException() throws Exception {
        // A top-level JSON array instead of an object must end in EsriServiceException.
        server.reply("/array/GeocodeServer/findAddressCandidates", "[1,2]");
        new Locator(server.url() + "/array/GeocodeServer").geocode(new HashMap<String, String>(), null);
    }
}
