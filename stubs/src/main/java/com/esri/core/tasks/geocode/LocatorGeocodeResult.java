// Stand-in for the map SDK's geocode LocatorGeocodeResult: one candidate, read like the ags.geocode result it wraps.
package com.esri.core.tasks.geocode;

import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;

import java.io.IOException;
import java.util.Map;

import org.codehaus.jackson.JsonParser;

public class LocatorGeocodeResult {

    private final com.esri.core.tasks.ags.geocode.LocatorGeocodeResult result;

    LocatorGeocodeResult(com.esri.core.tasks.ags.geocode.LocatorGeocodeResult result) {
        this.result = result;
    }

    public String getAddress() {
        return result.getAddress();
    }

    public int getScore() {
        return result.getScore();
    }

    public Point getLocation() {
        return result.getLocation();
    }

    public Map getAttributes() {
        return result.getAttributes();
    }

    public SpatialReference getSpatialreference() {
        return result.getSpatialreference();
    }

    public void setSpatialreference(SpatialReference spatialReference) {
        result.setSpatialreference(spatialReference);
    }

    public static LocatorGeocodeResult fromJson(JsonParser parser) throws IOException {
        return new LocatorGeocodeResult(
                com.esri.core.tasks.ags.geocode.LocatorGeocodeResult.fromJson(parser));
    }
}
