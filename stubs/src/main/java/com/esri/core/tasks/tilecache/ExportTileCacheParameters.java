// Stand-in for the map SDK's ExportTileCacheParameters: the levels and area of an exportTiles job.
package com.esri.core.tasks.tilecache;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskParameters;

import java.util.LinkedHashMap;
import java.util.Map;

public class ExportTileCacheParameters extends TaskParameters {

    private static final long serialVersionUID = 1L;

    private final boolean createAsTilePackage;
    private final int[] levels;
    private final Geometry areaOfInterest;
    private final SpatialReference spatialReference;

    public ExportTileCacheParameters(boolean createAsTilePackage, int[] levels,
            Geometry areaOfInterest, SpatialReference spatialReference) {
        this.createAsTilePackage = createAsTilePackage;
        this.levels = levels;
        this.areaOfInterest = areaOfInterest;
        this.spatialReference = spatialReference;
    }

    /** An envelope goes as exportExtent, a polygon as areaOfInterest. */
    @Override
    public Map generateRequestParams() {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("tilePackage", String.valueOf(createAsTilePackage));
        params.put("exportBy", "LevelID");
        StringBuilder sb = new StringBuilder();
        for (int level : levels) {
            sb.append(sb.length() == 0 ? "" : ",").append(level);
        }
        params.put("levels", sb.toString());
        params.put(areaOfInterest instanceof Envelope ? "exportExtent" : "areaOfInterest",
                GeometryEngine.geometryToJson(spatialReference, areaOfInterest));
        return params;
    }

    /** Needs at least one level and an envelope or polygon area. */
    @Override
    public boolean validate() {
        return levels != null && levels.length > 0
                && (areaOfInterest instanceof Envelope || areaOfInterest instanceof Polygon);
    }
}
