// Stand-in for the map SDK's geocode BatchGeocodeResult: the located addresses of a batch, read like the ags.geocode result.
package com.esri.core.tasks.geocode;

import com.esri.core.geometry.SpatialReference;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;

public class BatchGeocodeResult {

    private SpatialReference spatialReference;
    private final List<LocatorGeocodeResult> locations = new ArrayList<LocatorGeocodeResult>();

    public SpatialReference getSpatialReference() {
        return spatialReference;
    }

    public List<LocatorGeocodeResult> getLocations() {
        return locations;
    }

    public static BatchGeocodeResult fromJson(JsonParser parser) throws Exception {
        com.esri.core.tasks.ags.geocode.BatchGeocodeResult read =
                com.esri.core.tasks.ags.geocode.BatchGeocodeResult.fromJson(parser);
        BatchGeocodeResult result = new BatchGeocodeResult();
        result.spatialReference = read.getSpatialReference();
        for (Object location : read.getLocations()) {
            result.locations.add(new LocatorGeocodeResult(
                    (com.esri.core.tasks.ags.geocode.LocatorGeocodeResult) location));
        }
        return result;
    }
}
