/*
 * Builds a ZCDataRecordsLayer over records seeded by MapTestData and checks where each pin lands
 * and which symbol it gets. Each layer receives a LocationFavorList whose order ranks the location
 * sources (ESRI field, location text field, modified and created location) and whose first-only
 * flag decides whether lower sources may stand in. layer() runs initiate() and idles the main
 * looper before anything is read. With a single record the layer's extent shrinks to one point, so
 * its minimum corner gives the pin.
 */
package com.dalledor.apps.iform.core.map;

import static com.dalledor.apps.iform.core.map.MapTestData.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.util.SparseArray;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCDataRecord;
import com.dalledor.apps.iform.core.data.ZCElement;
import com.dalledor.apps.iform.core.map.ZCDataRecordsLayer.LocationFavor;
import com.dalledor.apps.iform.core.map.ZCDataRecordsLayer.LocationFavor.LocationFavorType;
import com.dalledor.apps.iform.core.map.ZCDataRecordsLayer.LocationFavorList;
import com.esri.android.map.MapView;
import com.esri.core.geometry.Envelope;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ZCDataRecordsLayerTest {

    /**
     * The three fixed sources are shared; a location text source needs its element and is built
     * inside each test.
     */
    private static final LocationFavor ESRI = new LocationFavor(LocationFavorType.FAVOR_TYPE_ESRI);
    private static final LocationFavor MODIFIED = new LocationFavor(LocationFavorType.FAVOR_TYPE_MODIFIED_LOCATION);
    private static final LocationFavor CREATED = new LocationFavor(LocationFavorType.FAVOR_TYPE_CREATED_LOCATION);

    @Before
    public void setUp() {
        MapTestData.page(true);
    }

    /**
     * Sources are added in priority order; topOnly sets whether only the first source may place a
     * pin.
     */
    private static LocationFavorList favors(boolean topOnly, LocationFavor... order) {
        LocationFavorList list = new LocationFavorList();
        for (LocationFavor favor : order) {
            list.add(favor);
        }
        list.setFirstFavorOnly(topOnly);
        return list;
    }

    private static ZCDataRecordsLayer layer(LocationFavorList favors, long... recordIds) {
        Context context = RuntimeEnvironment.getApplication();
        ZCDataRecord[] records = new ZCDataRecord[recordIds.length];
        for (int i = 0; i < records.length; i++) {
            records[i] = new ZCDataRecord(recordIds[i]);
        }
        // Each layer gets its own MapView, created with no attributes.
        ZCDataRecordsLayer layer = new ZCDataRecordsLayer(context, new MapView(context, null), favors, records);
        layer.initiate();
        // Lets the work started by initiate() finish on the main looper before the extent or
        // graphics are read.
        shadowOf(Looper.getMainLooper()).idle();
        return layer;
    }

    private static void assertPin(double lon, double lat, ZCDataRecordsLayer layer) {
        // With one pin the extent is a point, so XMin and YMin equal the pin's longitude and
        // latitude.
        Envelope pin = layer.getLayerExtent();
        assertEquals(lon, pin.getXMin(), 1e-9);
        assertEquals(lat, pin.getYMin(), 1e-9);
    }

    @Test
    public void pinTakesTheFirstSourceInTheOrder() {
        // Every source holds a different point (ESRI 40,-70, text 41,-71, modified 42,-72, created
        // 43,-73), so the pin's position shows which source won.
        long r = record("43,-73", "42,-72", 0, false, false);
        MapTestData.esri(r, 40, -70);
        // The location text element holds Latitude, Longitude and Altitude on separate lines.
        MapTestData.gps(r, "Latitude:41.000000,\nLongitude:-71.000000,\nAltitude:0.000000");
        LocationFavor gps = new LocationFavor(new ZCElement(MapTestData.GPS_ELEMENT));

        // Every source has a value here, so first-only never hides the record and each order's
        // first source places the pin.
        assertPin(-70, 40, layer(favors(true, ESRI, gps, MODIFIED, CREATED), r));
        assertPin(-71, 41, layer(favors(true, gps, ESRI, MODIFIED, CREATED), r));
        assertPin(-72, 42, layer(favors(true, MODIFIED, CREATED, ESRI, gps), r));
        assertPin(-73, 43, layer(favors(true, CREATED, MODIFIED, ESRI, gps), r));
    }

    @Test
    public void topOnlyLeavesARecordWithoutItsFirstSourceOffTheMap() {
        // No ESRI field is written, so the ESRI-first list with first-only set leaves the extent
        // empty, while without it the pin falls through to the modified location 42,-72.
        long r = record("43,-73", "42,-72", 0, false, false);

        assertTrue(layer(favors(true, ESRI, MODIFIED, CREATED), r).getLayerExtent().isEmpty());
        assertPin(-72, 42, layer(favors(false, ESRI, MODIFIED, CREATED), r));
    }

    @Test
    public void aLocationFieldWithoutValueLeavesTheNextSource() {
        long r = record("43,-73", null, 0, false, false);
        // The text field exists with a null value, so the layer passes over it to the created
        // location 43,-73.
        MapTestData.gps(r, null);
        LocationFavor gps = new LocationFavor(new ZCElement(MapTestData.GPS_ELEMENT));

        assertPin(-73, 43, layer(favors(false, gps, CREATED), r));
    }

    @Test
    public void pinIconFollowsTheRecordStatus() throws Exception {
        // Five records at one place that differ only in upload status, draft and from-server
        // flags, paired by index with the drawables expected below.
        long[] records = {
                record("40,-70", null, 0, false, false),
                record("40,-70", null, 100, false, false),
                record("40,-70", null, 200, false, false),
                record("40,-70", null, 100, true, false),
                record("40,-70", null, 100, true, true)};
        int[] icons = {R.drawable.map_record_wait, R.drawable.map_record_done, R.drawable.map_record_partial,
                R.drawable.map_record_draft, R.drawable.map_record_download};
        ZCDataRecordsLayer layer = layer(favors(true, CREATED), records);

        // Reads the private static symbol cache by reflection; assertSame proves each graphic uses
        // the cached symbol for its drawable rather than just an equal one.
        Field cache = ZCDataRecordsLayer.class.getDeclaredField("sRecordStatusIcons");
        cache.setAccessible(true);
        SparseArray<?> symbols = (SparseArray<?>) cache.get(null);
        for (int i = 0; i < records.length; i++) {
            // Graphic i belongs to record i, in the order the ids were passed to the layer.
            assertSame(symbols.get(icons[i]), layer.getGraphic(i).getSymbol());
        }
    }
}
