// Stand-in for the map SDK's geocode LocatorReverseGeocodeResult: the address at a point, read like the ags.geocode result.
package com.esri.core.tasks.geocode;

import com.esri.core.geometry.Point;

import java.util.Map;

import org.codehaus.jackson.JsonParser;

public class LocatorReverseGeocodeResult {

    private final com.esri.core.tasks.ags.geocode.LocatorReverseGeocodeResult result;

    private LocatorReverseGeocodeResult(com.esri.core.tasks.ags.geocode.LocatorReverseGeocodeResult result) {
        this.result = result;
    }

    public Map<String, String> getAddressFields() {
        return result.getAddressFields();
    }

    public Point getLocation() {
        return result.getLocation();
    }

    public static LocatorReverseGeocodeResult fromJson(JsonParser parser) {
        return new LocatorReverseGeocodeResult(
                com.esri.core.tasks.ags.geocode.LocatorReverseGeocodeResult.fromJson(parser));
    }
}
