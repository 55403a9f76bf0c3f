/*
 * Checks that GenerateRendererTask turns a class-breaks request on VALUE into a
 * ClassBreaksRenderer, with and without a where clause, against a local RestStandIn layer. Each
 * test starts its own server in try-with-resources so the server is closed even when an assertion
 * fails.
 */
package com.esri.core.internal.tasks.ags.renderer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import arcgis.RestStandIn;

import com.esri.core.internal.io.handler.RequestHandler;
import com.esri.core.internal.tasks.ags.query.QueryParameters;
import com.esri.core.internal.tasks.features.FeatureResultParser;
import com.esri.core.renderer.ClassBreaksRenderer;
import com.esri.core.renderer.ClassificationDefinition;

import org.junit.Test;

public class GenerateRendererTaskTest {

    @Test
    public void generateRendererGivesClassBreaks() throws Exception {
        try (RestStandIn server = RestStandIn.start()) {
            GenerateRendererParameters params =
                    new GenerateRendererParameters(new ClassificationDefinition("VALUE", 2));
            ClassBreaksRenderer renderer = (ClassBreaksRenderer) new GenerateRendererTask(params,
                    server.url() + "/arcgis/rest/services/Sites/MapServer/0", null).generateRenderer();
            assertEquals("VALUE", renderer.getField());
            // The server splits VALUE into equal intervals over all four sites: min 12.5, max 100,
            // so with 2 breaks the first class ends at 12.5 + 87.5 / 2 = 56.25 and the second at
            // 100.
            assertEquals(12.5, renderer.getMinValue(), 0);
            assertArrayEquals(new double[] {56.25, 100}, renderer.getClassMaxValues(), 0);
            assertEquals("12.5 - 56.25", renderer.getLabels()[0]);
        }
    }

    @Test
    public void aWhereKeepsOnlyTheMatchingSites() throws Exception {
        try (RestStandIn server = RestStandIn.start()) {
            String layer = server.url() + "/arcgis/rest/services/Sites/MapServer/0";
            GenerateRendererParameters params =
                    new GenerateRendererParameters(new ClassificationDefinition("VALUE", 2));
            params.setWhere("KIND = 'Tank'");
            ClassBreaksRenderer renderer =
                    (ClassBreaksRenderer) new GenerateRendererTask(params, layer, null).generateRenderer();
            // Only the two Tank sites, valued 75 and 100, meet the where, so the range splits at
            // 75 + 25 / 2 = 87.5.
            assertEquals(75, renderer.getMinValue(), 0);
            assertArrayEquals(new double[] {87.5, 100}, renderer.getClassMaxValues(), 0);
            // A direct layer query with VALUE > 20 keeps the sites valued 40, 75 and 100, which
            // gives three features.
            assertEquals(3, FeatureResultParser.parse(RequestHandler.requestJson(layer + "/query",
                    new QueryParameters().setWhereClause("VALUE > 20").generateRequestParams(), null)).featureCount());
        }
    }
}
