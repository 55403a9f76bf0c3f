/*
 * Drives PagesMapActivity under Robolectric on the page MapTestData seeds, clicking the locate,
 * home, basemap and plus controls and checking the map's centre, extent, basemap type, title and
 * menu. Each test seeds its locations or records first and then calls open(), which builds the
 * activity with the page id and form name extras and idles the main looper before the map view is
 * read. The locate tests feed fixes through the shadowed LocationManager.
 */
package com.dalledor.apps.iform.core.map;

import static com.dalledor.apps.iform.core.map.MapTestData.esri;
import static com.dalledor.apps.iform.core.map.MapTestData.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.activities.PagesMapActivity;
import com.esri.android.map.MapOptions.MapType;
import com.esri.android.map.MapView;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** MapActivity's own jobs, on the map screen the app has: PagesMapActivity. */
@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

    /**
     * Set by open(); stays null until a test calls it.
     */
    private PagesMapActivity activity;
    private MapView map;

    @Before
    public void setUp() {
        // Inserts page 1 with both the ESRI element and the location text element, so records
        // added later can carry ESRI fields.
        MapTestData.page(true);
    }

    /**
     * The "Sites" form name is the title the action bar returns to after leaving location
     * selection (checked in selectLocationShowsTheLocatorUntilBack).
     */
    private void open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PagesMapActivity.class)
                .putExtra("PageId", MapTestData.PAGE).putExtra("FormName", "Sites");
        activity = Robolectric.buildActivity(PagesMapActivity.class, intent).setup().get();
        // Work the activity posts during setup runs here, so the map view and any pins exist
        // before a test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        map = activity.mMapView;
    }

    @Test
    public void locateShowsTheDeviceLocationAndCentresOnIt() {
        // The last known fix is set before open(), so it is already there when the locate button
        // is clicked.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.7);
        fix.setLongitude(-74.0);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        open();

        // The first click starts the location display and centres on the fix, with x as longitude
        // -74.0 and y as latitude 40.7; the second click stops it.
        activity.findViewById(R.id.map_locate_button).performClick();
        assertTrue(map.getLocationDisplayManager().isStarted());
        assertEquals(-74.0, map.getCenter().getX(), 1e-9);
        assertEquals(40.7, map.getCenter().getY(), 1e-9);

        activity.findViewById(R.id.map_locate_button).performClick();
        assertFalse(map.getLocationDisplayManager().isStarted());
    }

    /** London, then Paris 5 s later and more accurate; each fix carries its elapsed time, or Robolectric drops it as within the update interval. */
    @Test
    public void aSecondBetterFixMovesTheLocation() {
        open();
        activity.findViewById(R.id.map_locate_button).performClick();
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Each row is latitude, longitude and accuracy in metres: 50 for London, then 10 for
        // Paris.
        for (double[] at : new double[][] {{51.5, -0.13, 50}, {48.86, 2.35, 10}}) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(at[0]);
            fix.setLongitude(at[1]);
            fix.setAccuracy((float) at[2]);
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locationManager).simulateLocation(fix);
            // Waiting five seconds after each fix is what places the second fix 5 s after the
            // first.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        }
        // The display's location and the map centre both show the Paris fix, so the later, more
        // accurate one won.
        assertEquals(48.86, map.getLocationDisplayManager().getLocation().getLatitude(), 1e-9);
        assertEquals(2.35, map.getCenter().getX(), 1e-9);
    }

    @Test
    public void homeZoomsToAllPins() {
        // Records with no created or modified location, so only their ESRI fields can place them.
        long a = record(null, null, 0, false, false);
        esri(a, 40.5, -73.5);
        long b = record(null, null, 0, false, false);
        esri(b, 34.0, -118.2);
        open();
        // Moves the map away first, so the home button has to bring the pins back into view.
        map.centerAt(0, 0, false);

        activity.findViewById(R.id.map_expand_button).performClick();
        Envelope extent = map.getExtent();
        assertTrue(extent.contains(new Point(-73.5, 40.5)) && extent.contains(new Point(-118.2, 34.0)));
        // The centre is the middle of the two pins: (-73.5 + -118.2) / 2 = -95.85 and (40.5 +
        // 34.0) / 2 = 37.25.
        assertEquals(-95.85, map.getCenter().getX(), 1e-9);
        assertEquals(37.25, map.getCenter().getY(), 1e-9);
    }

    @Test
    public void basemapButtonSwitchesTheBasemap() {
        open();
        activity.findViewById(R.id.map_basemap_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.map_basemap_list);
        // Picking row 2 of the basemap list must select SATELLITE and close the dialog.
        list.performItemClick(null, 2, 2);

        assertFalse(dialog.isShowing());
        assertEquals(MapType.SATELLITE, activity.mBasemapType);
    }

    @Test
    public void selectLocationShowsTheLocatorUntilBack() {
        open();
        // The plus item enters location selection: the locator shows, the title changes, and only
        // the select item stays visible.
        shadowOf(activity).clickMenuItem(R.id.activity_page_map_action_plus);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.map_locator).getVisibility());
        assertEquals("Select a location", activity.getActionBar().getTitle().toString());
        Menu menu = shadowOf(activity).getOptionsMenu();
        // Called directly so the menu's visibility reflects the new state before it is checked.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.activity_page_map_action_select).isVisible());
        assertFalse(menu.findItem(R.id.activity_page_map_action_plus).isVisible());
        assertFalse(menu.findItem(R.id.activity_page_map_action_list).isVisible());

        // The first back leaves selection for the READ state without finishing; only the second
        // back finishes the activity.
        activity.onBackPressed();
        assertEquals(MapActivity.MapViewState.READ, activity.mMapViewState);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.map_locator).getVisibility());
        assertEquals("Sites", activity.getActionBar().getTitle().toString());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
