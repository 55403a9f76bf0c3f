// Stand-in for the map SDK's NAFeatures: the stops or facilities of a network solve, as a REST feature set.
package com.esri.core.tasks.ags.na;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.map.Graphic;

import java.io.IOException;
import java.util.List;

public class NAFeatures {

    private final SpatialReference spatialReference;
    private final List<Graphic> features;

    public NAFeatures(SpatialReference spatialReference, List<Graphic> features) {
        this.spatialReference = spatialReference;
        this.features = features;
    }

    public String toJson() {
        StringBuilder sb = new StringBuilder("{\"features\":[");
        try {
            for (Graphic g : features) {
                sb.append(sb.charAt(sb.length() - 1) == '[' ? "" : ",").append("{\"geometry\":")
                        .append(GeometryEngine.geometryToJson(spatialReference, g.getGeometry()))
                        .append(",\"attributes\":")
                        .append(JsonUtil.getObjectMapper().writeValueAsString(g.getAttributes()))
                        .append('}');
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return sb.append("]}").toString();
    }
}
