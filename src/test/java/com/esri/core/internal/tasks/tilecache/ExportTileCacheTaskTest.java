/*
 * Submits a tile-cache export job to a local RestStandIn map service and checks the job id that
 * comes back.
 */
package com.esri.core.internal.tasks.tilecache;

import static org.junit.Assert.assertEquals;

import arcgis.RestStandIn;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.tasks.tilecache.ExportTileCacheParameters;

import org.junit.Test;

public class ExportTileCacheTaskTest {

    @Test
    public void submitJobGivesTheJobId() throws Exception {
        try (RestStandIn server = RestStandIn.start()) {
            ExportTileCacheParameters params = new ExportTileCacheParameters(false, new int[] {1, 2},
                    new Envelope(-117.2, 34.0, -117.1, 34.1), SpatialReference.create(4326));
            ExportTileCacheTask task = new ExportTileCacheTask(params,
                    server.url() + "/arcgis/rest/services/Topo/MapServer", null);
            // The server numbers accepted jobs per instance, so j2 shows that the estimate-only
            // submit was accepted as the second job.
            assertEquals("j1", task.submitJob());
            task.setEstimateOnly(true);
            assertEquals("j2", task.submitJob());
        }
    }
}
