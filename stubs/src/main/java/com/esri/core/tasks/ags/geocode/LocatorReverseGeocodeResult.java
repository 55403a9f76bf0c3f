// Stand-in for the map SDK's LocatorReverseGeocodeResult: the address found at a point, with its location.
package com.esri.core.tasks.ags.geocode;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.EsriServiceException;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;

public class LocatorReverseGeocodeResult {

    private final Map<String, String> addressFields = new LinkedHashMap<String, String>();
    private Point location;
    private SpatialReference spatialReference;

    public Map<String, String> getAddressFields() {
        return addressFields;
    }

    public Point getLocation() {
        return location;
    }

    public SpatialReference getSpatialReference() {
        return spatialReference;
    }

    /**
     * Reads {"address":{name:value...}, "location":{x, y, spatialReference}}. A reply that is not
     * an object, or an error reply, raises EsriServiceException.
     */
    public static LocatorReverseGeocodeResult fromJson(JsonParser parser) {
        try {
            if (!JsonUtil.isObjectStart(parser)) {
                throw new EsriServiceException("This response cannot be parsed.");
            }
            JsonNode node = JsonUtil.getObjectMapper().readTree(parser);
            parser.close();
            if (node.has("error")) {
                throw EsriServiceException.fromJson(node.traverse());
            }
            LocatorReverseGeocodeResult result = new LocatorReverseGeocodeResult();
            for (Iterator<String> it = node.path("address").getFieldNames(); it.hasNext();) {
                String name = it.next();
                result.addressFields.put(name, node.get("address").get(name).asText());
            }
            if (node.has("location")) {
                JsonParser location = node.get("location").traverse();
                location.nextToken();
                MapGeometry geometry = GeometryEngine.jsonToGeometry(location);
                result.location = (Point) geometry.getGeometry();
                result.spatialReference = geometry.getSpatialReference();
            }
            return result;
        } catch (IOException e) {
            throw new EsriServiceException("This response cannot be parsed: " + e.getMessage());
        }
    }
}
