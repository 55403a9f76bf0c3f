/*
 * Robolectric tests of PagesMapActivity, which shows a form page's records as pins on an ESRI
 * MapView and lets the user open, move, add or list them. Most tests build the page and records
 * with MapTestData and open the activity through open(). They read pins from the map's first
 * layer, whose graphics carry a RECORD_ID attribute. The tap and drag helpers turn positions into
 * pixels and dispatch real MotionEvents, so the views' own gesture handling runs; the main looper
 * is then drained. AsyncTasks run inline, so data loads finish before the assertions. Two tests
 * start from FormsActivity, one of them after a sync from an XmlRpcStandIn server.
 */
package com.dalledor.apps.iform.core.activities;

import static com.dalledor.apps.iform.core.map.MapTestData.esri;
import static com.dalledor.apps.iform.core.map.MapTestData.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCDataRecord;
import com.dalledor.apps.iform.core.data.ZCLocation;
import com.dalledor.apps.iform.core.map.MapActivity;
import com.dalledor.apps.iform.core.map.MapTestData;
import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapView;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;

import exzact.XmlRpcStandIn;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PagesMapActivityTest {

    /**
     * Kept so a test can pause and resume the same activity to make it reload its pins.
     */
    private ActivityController<PagesMapActivity> controller;
    private PagesMapActivity activity;
    /**
     * The activity's mMapView, set in open after setup, so helpers query the live map.
     */
    private MapView map;

    @Before
    public void setUp() {
        // Makes every AsyncTask run on the calling thread, so background loads are done by the
        // time setup and idle return.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private void open() {
        open(MapTestData.PAGE);
    }

    private void open(long pageId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PagesMapActivity.class)
                .putExtra("PageId", pageId).putExtra("FormName", "Sites");
        // setup() runs create, start and resume; idling afterwards lets posted work finish before
        // mMapView is read.
        controller = Robolectric.buildActivity(PagesMapActivity.class, intent).setup();
        idle();
        activity = controller.get();
        map = activity.mMapView;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private GraphicsLayer layer() {
        // The pin layer is expected at index 0 of the map's layers.
        return (GraphicsLayer) map.getLayers()[0];
    }

    /** The record ids of the pins within tolerance pixels of the lon/lat point. */
    private long[] pinsAt(double lon, double lat, int tolerance) {
        // Turns a longitude/latitude point into screen pixels, then asks the layer for graphics
        // within tolerance pixels of it. A huge tolerance such as 100000 catches every pin.
        Point p = map.toScreenPoint(new Point(lon, lat));
        int[] ids = layer().getGraphicIDs((float) p.getX(), (float) p.getY(), tolerance);
        long[] records = new long[ids.length];
        for (int i = 0; i < ids.length; i++) {
            // Each pin graphic stores its record id as a Long under RECORD_ID.
            records[i] = (Long) layer().getGraphic(ids[i]).getAttributeValue("RECORD_ID");
        }
        return records;
    }

    private void tap(double lon, double lat) {
        Point p = map.toScreenPoint(new Point(lon, lat));
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same pixel, 50 ms apart, form a single tap rather than a drag or
        // long press.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, (float) p.getX(), (float) p.getY(), 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, (float) p.getX(), (float) p.getY(), 0));
        idle();
    }

    @Test
    public void formTileOpensTheMapWithOnePinPerRecordOrTheListWhenOffline() {
        MapTestData.page(true);
        long a = record(null, null, 0, false, false);
        esri(a, 40.5, -73.5);
        long b = record(null, null, 0, false, false);
        esri(b, 41.5, -72.5);
        record("42.5,-71.5", null, 0, false, false); // no ESRI value: no pin while ESRI comes first
        // Clears the stored user and writes preferences so FormsActivity starts for user "john"
        // with autoSync and syncOnStart off.
        EMApplication.setUserName(null);
        RuntimeEnvironment.getApplication().getSharedPreferences("AppPreferences", 0).edit().putBoolean("newApp", false).commit();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("username", "john").putBoolean("autoSync", false).putBoolean("syncOnStart", false).commit();
        FormsActivity forms = Robolectric.buildActivity(FormsActivity.class).setup().get();
        idle();

        Intent mapIntent = clickTile(forms);
        assertEquals(PagesMapActivity.class.getName(), mapIntent.getComponent().getClassName());
        controller = Robolectric.buildActivity(PagesMapActivity.class, mapIntent).setup();
        idle();
        activity = controller.get();
        map = activity.mMapView;
        assertEquals("Sites", activity.getActionBar().getTitle().toString());
        // The pins are counted after the expand button is clicked. Only the two records with ESRI
        // values give pins, which is why the count is 2.
        activity.findViewById(R.id.map_expand_button).performClick();
        assertEquals(2, pinsAt(-73, 41, 100000).length);
        // A one-pixel tolerance picks just the pin at each record's own coordinates.
        assertEquals(a, pinsAt(-73.5, 40.5, 1)[0]);
        assertEquals(b, pinsAt(-72.5, 41.5, 1)[0]);

        ConnectivityManager network = (ConnectivityManager) forms.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the same tile opens the record list for the page and shows the
        // needs-internet toast.
        shadowOf(network).setActiveNetworkInfo(null);
        Intent listIntent = clickTile(forms);
        assertEquals(PagesActivity.class.getName(), listIntent.getComponent().getClassName());
        assertEquals(MapTestData.PAGE, listIntent.getLongExtra("PageId", 0));
        assertEquals(forms.getString(R.string.msg_map_requires_internet), ShadowToast.getTextOfLatestToast());
    }

    private static Intent clickTile(FormsActivity forms) {
        GridView grid = forms.findViewById(R.id.form_grid);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1)); // past the click debounce
        // Builds the first tile's view and fires the grid's item click on it, as a tap on that
        // tile would.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, grid.getAdapter().getItemId(0));
        return shadowOf(forms).getNextStartedActivity();
    }

    @Test
    public void tapOnPinsListsThemAndOpensTheTappedRecord() {
        MapTestData.page(true);
        long a = record(null, null, 0, false, false);
        esri(a, 40.5, -73.5);
        long b = record(null, null, 0, false, false);
        esri(b, 40.5, -73.5);
        open();

        // Both records sit on the same point, so the tap hits two pins and opens a list dialog.
        tap(-73.5, 40.5);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ListView list = dialog.findViewById(R.id.map_callout_list);
        // Three entries for two records: the records are at positions 1 and 2, so position 2 is b.
        assertEquals(3, list.getAdapter().getCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // past the click debounce
        list.performItemClick(null, 2, list.getAdapter().getItemId(2));

        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(PageEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(b, edit.getLongExtra("RecordId", 0));
        assertEquals(MapTestData.PAGE, edit.getLongExtra("PageId", 0));
        // Opening an existing record from the list passes no new location.
        assertNull(edit.getStringExtra("SelectedLocation"));
    }

    @Test
    public void tapOnOneDraftPinSkipsTheListAndMovesIt() {
        MapTestData.page(true);
        long a = record(null, null, 0, true, false);
        esri(a, 40.5, -73.5);
        open();

        // A single pin whose record is a draft skips the dialog: the map centres on it (x = -73.5)
        // and enters SELECT_LOCATION.
        tap(-73.5, 40.5);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(MapActivity.MapViewState.SELECT_LOCATION, activity.mMapViewState);
        assertEquals(-73.5, map.getCenter().getX(), 1e-9);

        // Select opens the editor for the same record, with SelectedLocation set to the map
        // centre, and returns the map to READ.
        shadowOf(activity).clickMenuItem(R.id.activity_page_map_action_select);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(a, edit.getLongExtra("RecordId", 0));
        ZCLocation moved = new ZCLocation(edit.getStringExtra("SelectedLocation"));
        assertEquals(40.5, moved.getLocation().getLatitude(), 1e-6);
        assertEquals(-73.5, moved.getLocation().getLongitude(), 1e-6);
        assertEquals(MapActivity.MapViewState.READ, activity.mMapViewState);
    }

    @Test
    public void zoomFramesTheTappedRecords() {
        MapTestData.page(true);
        long a = record(null, null, 0, false, false);
        esri(a, 40.5, -73.5);
        long b = record(null, null, 0, false, false);
        // The two pins are about 0.0001 degrees apart, so one tap within the tolerance hits both
        // and the dialog lists them.
        esri(b, 40.5001, -73.5001);
        open();

        tap(-73.5, 40.5);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Zoom closes the dialog and frames both points in an extent under 0.01 degrees wide.
        dialog.findViewById(R.id.map_callout_zoom_button).performClick();
        assertFalse(dialog.isShowing());
        Envelope extent = map.getExtent();
        assertTrue(extent.contains(new Point(-73.5, 40.5)) && extent.contains(new Point(-73.5001, 40.5001)));
        assertTrue(extent.getWidth() < 0.01);
    }

    @Test
    public void plusAddsARecordAtTheMapCentre() {
        MapTestData.page(true);
        open();
        // centerAt takes latitude first, then longitude, which is why the new pin is probed at
        // longitude -73.75, latitude 40.25.
        map.centerAt(40.25, -73.75, false);

        // Plus first enters SELECT_LOCATION; select then opens the editor for a new record (-999)
        // at the map centre, with the lower-cased form name as ParentNamePath.
        shadowOf(activity).clickMenuItem(R.id.activity_page_map_action_plus);
        assertEquals(MapActivity.MapViewState.SELECT_LOCATION, activity.mMapViewState);
        shadowOf(activity).clickMenuItem(R.id.activity_page_map_action_select);

        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(-999L, edit.getLongExtra("RecordId", 0));
        assertEquals("sites", edit.getStringExtra("ParentNamePath"));
        ZCLocation picked = new ZCLocation(edit.getStringExtra("SelectedLocation"));
        assertEquals(40.25, picked.getLocation().getLatitude(), 1e-6);
        assertEquals(-73.75, picked.getLocation().getLongitude(), 1e-6);

        // The editor shows the picked point in the page's ESRI element, and done saves the record
        // and finishes.
        PageEditActivity editor = Robolectric.buildActivity(PageEditActivity.class, edit).setup().get();
        TextView esriRow = PageEditActivityTest.row(editor, MapTestData.ESRI_ELEMENT).findViewById(R.id.element_details);
        assertTrue(esriRow.getText().toString().contains("40.25"));
        PageEditActivityTest.done(editor);
        assertTrue(editor.isFinishing());

        // Pausing and resuming reloads the pins, so the saved record shows up at the picked point,
        // linked to PAGE.
        controller.pause().resume();
        idle();
        long[] pins = pinsAt(-73.75, 40.25, 1);
        assertEquals(1, pins.length);
        ZCDataRecord added = new ZCDataRecord(pins[0]);
        added.load();
        assertEquals(MapTestData.PAGE, added.getPageId());
    }

    @Test
    public void plusOnAPageWithoutEsriElementOpensTheEditorAtOnce() {
        // Without an ESRI element there is no location to pick, so plus stays in READ and opens
        // the editor at once.
        MapTestData.page(false);
        open();

        shadowOf(activity).clickMenuItem(R.id.activity_page_map_action_plus);
        assertEquals(MapActivity.MapViewState.READ, activity.mMapViewState);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(-999L, edit.getLongExtra("RecordId", 0));
        assertNull(edit.getStringExtra("SelectedLocation"));
    }

    @Test
    public void listSwapsTheMapForTheRecordList() {
        MapTestData.page(true);
        open();

        // The list action starts PagesActivity with the same PageId and FormName and finishes the
        // map.
        shadowOf(activity).clickMenuItem(R.id.activity_page_map_action_list);
        Intent list = shadowOf(activity).getNextStartedActivity();
        assertEquals(PagesActivity.class.getName(), list.getComponent().getClassName());
        assertEquals(MapTestData.PAGE, list.getLongExtra("PageId", 0));
        assertEquals("Sites", list.getStringExtra("FormName"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void draggingCreatedLocationToTheTopMovesThePinsOfSyncedRecords() throws Exception {
        // try-with-resources stops the server once the sync has pulled these rows.
        try (XmlRpcStandIn server = XmlRpcStandIn.start()) {
            // a record of the Field Map form (page 2, location element 202) with its three locations
            server.rows("ZCDataRecord").add(new HashMap<String, Object>(Map.of("SERVER_ID", 9, "PAGE_ID", 2, "NAME", "Hydrant",
                    "CREATED_DATE", 1700000000, "MODIFIED_DATE", 1700000000, "CREATED_LOCATION", "42.5:-71.5:0:0:0:0:0:0",
                    "MODIFIED_LOCATION", "41.5:-72.5:0:0:0:0:0:0")));
            // The record's location field holds the third location, 40.5,-73.5, next to its
            // created and modified locations.
            server.rows("ZCDataField").add(new HashMap<String, Object>(Map.of("RECORD_ID", 9, "ELEMENT_ID", 202, "FIELD_TYPE", 6,
                    "VALUE_TXT", "{\"latitude\":\"40.5\",\"longitude\":\"-73.5\"}")));
            EMApplication.setUserName(null);
            RuntimeEnvironment.getApplication().getSharedPreferences("AppPreferences", 0).edit().putBoolean("newApp", false).commit();
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("serverName", server.serverName()).putString("username", "inspector").putString("password", "secret").commit();
            // With these credentials, setting up FormsActivity runs a sync against the server
            // before the try block closes it.
            Robolectric.buildActivity(FormsActivity.class).setup();
            idle();
        }
        // Looks up the local id that the synced record (server id 9, page 2) received.
        long a = ZCDataRecord.getRecordIdWithServerId(9, 2);
        open(2);
        // The pin starts at the field location, the first source in the order.
        map.centerAt(40.5, -73.5, false);
        assertEquals(a, pinsAt(-73.5, 40.5, 1)[0]);

        // The favor dialog lists the location sources in priority order, and Created Location
        // starts third.
        activity.findViewById(R.id.map_favor_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        idle();
        ListView favors = dialog.findViewById(R.id.map_favor_list);
        assertEquals("Created Location", favors.getAdapter().getItem(2).toString());
        // Dragging it to the top and confirming makes the created location win, so the pin leaves
        // 40.5,-73.5.
        drag(favors, 2, 0);
        assertEquals("Created Location", favors.getAdapter().getItem(0).toString());
        dialog.findViewById(R.id.map_dialog_confirm_button).performClick();
        idle();

        assertFalse(dialog.isShowing());
        assertEquals(0, pinsAt(-73.5, 40.5, 1).length);
        // Centre on the new spot so the pin is on screen before probing for it.
        map.centerAt(42.5, -71.5, false);
        assertEquals(a, pinsAt(-71.5, 42.5, 1)[0]);
    }

    private static void drag(ListView list, int from, int to) {
        float x = list.getWidth() / 2f;
        // Each point is one pixel below a row's top edge, inside that row. The rows must already
        // be laid out, which idling after the dialog opened provides.
        float fromY = list.getChildAt(from).getTop() + 1, toY = list.getChildAt(to).getTop() + 1;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
        // Down, move and up, 50 ms apart, form one drag from the source row to the target row.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, toY, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, toY, 0));
    }
}
