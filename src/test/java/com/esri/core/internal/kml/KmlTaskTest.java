/*
 * Runs a KmlTask query against RestStandIn and checks the parsed response: its folders, feature
 * infos, point feature ids, the spatial reference, and the layers handed to the callback.
 */
package com.esri.core.internal.kml;

import static org.junit.Assert.assertEquals;

import arcgis.RestStandIn;

import com.esri.android.map.ags.ArcGISFeatureLayer;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.value.KMLFolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class KmlTaskTest {

    /** The task's fixed KML service URL reaches the stand-in through the run's proxy setting. */
    @Test
    public void queryGivesFoldersAndFeatureLayers() throws Exception {
        try (RestStandIn server = RestStandIn.start()) {
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.port()));
            // Collects each object the task passes to its callback, in order.
            List<Object> called = new ArrayList<Object>();
            // The parameters carry the KML URL, an id array holding '1', and WKID 4326 (WGS 84) as
            // spatial reference.
            KmlTask task = new KmlTask(new KmlTaskParams("http://example.test/sites.kml",
                    new String[] {"1"}, SpatialReference.create(4326)), called::add);
            KmlResponse response = task.query();
            assertEquals(2, response.getFolders().size());
            assertEquals("Tanks", ((KMLFolder) response.getFolders().get(1)).getName());
            assertEquals(2, response.getFeatureInfos().size());
            // For points, feature id 1 maps to 0 and id 2 maps to 1.
            Map ids = (Map) response.getFeatureLayers().get(Geometry.Type.Point);
            assertEquals(0, ids.get(1));
            assertEquals(1, ids.get(2));
            // The first callback object is a feature layer holding the features; its graphic 1 is
            // South Well.
            ArcGISFeatureLayer layer = (ArcGISFeatureLayer) called.get(0);
            assertEquals("South Well", layer.getGraphic(1).getAttributeValue("name"));
            assertEquals(2, called.size());
            assertEquals(4326, response.getSpatialReference().getID());
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }
}
