/*
 * Builds the request map for a reverse geocode from a point, a search distance and optional
 * spatial references.
 */
package com.esri.core.internal.tasks.ags.geocode;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskParameters;

import java.util.LinkedHashMap;
import java.util.Map;

public class ReverseGeocodeParameters extends TaskParameters {
    private static final long serialVersionUID = 1L;

    public Point location;

    public double distance;

    public SpatialReference locationSpatialReference;

    public SpatialReference outSpatialReference;

    @Override
    public Map generateRequestParams() {
        Map params = new LinkedHashMap();
        // Without a location spatial reference the point goes as plain "x,y", so x=-117.2, y=34.05
        // gives "-117.2,34.05"; with one it goes as geometry JSON carrying that reference.
        // location must be set, or this throws NullPointerException.
        params.put("location", this.locationSpatialReference == null ? this.location
                .getX()
                + "," + this.location.getY()
                : GeometryEngine.geometryToJson(
                this.locationSpatialReference, this.location));
        // A double is always sent, so an unset distance goes as "0.0".
        params.put("distance", String.valueOf(this.distance));
        if (this.outSpatialReference != null) {
            params.put(
                    "outSR",
                    String.valueOf(this.outSpatialReference.getID()));
        }

        return params;
    }

    @Override
    public boolean validate() {
        return true;
    }
}
