package com.esri.core.internal.tasks.ags.renderer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import arcgis.RestStandIn;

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
            assertEquals(12.5, renderer.getMinValue(), 0);
            assertArrayEquals(new double[] {56.25, 100}, renderer.getClassMaxValues(), 0);
            assertEquals("12.5 - 56.25", renderer.getLabels()[0]);
        }
    }
}
