/*
 * Loads legends from RestStandIn's map service for three layer infos and checks that each legend
 * lands on the layer info with the matching id, swatch images included.
 */
package com.esri.core.internal.legend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import arcgis.RestStandIn;

import com.esri.android.map.ags.ArcGISLayerInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Robolectric decodes the legend swatches into Bitmaps. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LayerLegendTaskTest {

    @Test
    public void legendsAreAttachedToTheMatchingLayerInfos() throws Exception {
        try (RestStandIn server = RestStandIn.start()) {
            // Layer ids 0 and 2 get legends; id 5 gets none.
            ArcGISLayerInfo sites = new ArcGISLayerInfo(0);
            ArcGISLayerInfo tanks = new ArcGISLayerInfo(2);
            ArcGISLayerInfo other = new ArcGISLayerInfo(5);
            // loadLegends returns true when the legends were loaded and attached.
            assertTrue(new LayerLegendTask(new ArcGISLayerInfo[] {sites, tanks, other},
                    server.url() + "/arcgis/rest/services/Sites/MapServer", null).loadLegends());
            assertEquals(2, sites.getLegend().size());
            assertEquals("Tank", sites.getLegend().get(1).getLabel());
            // The first swatch decodes to an image 2 pixels wide.
            assertEquals(2, sites.getLegend().get(0).getImage().getWidth());
            assertEquals("Tank", tanks.getLegend().get(0).getLabel());
            // A layer with no matching legend keeps a null legend, not an empty list.
            assertNull(other.getLegend());
        }
    }
}
