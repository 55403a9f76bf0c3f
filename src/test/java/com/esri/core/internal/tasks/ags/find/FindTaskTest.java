/*
 * Runs FindTask against RestStandIn's map service, searching 'well' in layer 0, and checks the
 * first result's value, found field, layer name, attributes and point geometry.
 */
package com.esri.core.internal.tasks.ags.find;

import static org.junit.Assert.assertEquals;

import arcgis.RestStandIn;

import com.esri.core.geometry.Point;
import com.esri.core.tasks.ags.find.FindResult;

import java.util.List;

import org.junit.Test;

public class FindTaskTest {

    @Test
    public void findGivesTheMatchingFeatures() throws Exception {
        try (RestStandIn server = RestStandIn.start()) {
            FindParameters params = new FindParameters();
            params.setSearchText("well");
            params.setLayers(new int[] {0});
            List<FindResult> results =
                    new FindTask(params, server.url() + "/arcgis/rest/services/Sites/MapServer", null).find();
            // Two features match; the first one is checked in full.
            assertEquals(2, results.size());
            FindResult first = results.get(0);
            assertEquals("North Well", first.getValue());
            assertEquals("NAME", first.getFoundFieldName());
            assertEquals("Sites", first.getLayerName());
            assertEquals(1, first.getAttributes().get("OBJECTID"));
            // The geometry comes back as a Point, and its x is compared within 1e-9.
            assertEquals(-117.195, ((Point) first.getGeometry()).getX(), 1e-9);
        }
    }
}
