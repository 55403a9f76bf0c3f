// Stand-in for the map SDK's FindResult: one match of a map service find.
package com.esri.core.tasks.ags.find;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.internal.util.JsonUtil;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class FindResult {

    private int layerId;
    private String layerName;
    private String foundFieldName;
    private String value;
    private final Map<String, Object> attributes = new LinkedHashMap<String, Object>();
    private Geometry geometry;

    public int getLayerId() {
        return layerId;
    }

    public String getLayerName() {
        return layerName;
    }

    public String getFoundFieldName() {
        return foundFieldName;
    }

    public String getValue() {
        return value;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    /** Reads the result object at the current token; unknown members are skipped. */
    public static FindResult fromJson(JsonParser parser) throws IOException {
        FindResult result = new FindResult();
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String name = parser.getCurrentName();
            JsonToken token = parser.nextToken();
            if ("layerId".equals(name)) {
                result.layerId = parser.getIntValue();
            } else if ("layerName".equals(name)) {
                result.layerName = parser.getText();
            } else if ("foundFieldName".equals(name)) {
                result.foundFieldName = parser.getText();
            } else if ("value".equals(name)) {
                result.value = parser.getText();
            } else if ("attributes".equals(name) && token == JsonToken.START_OBJECT) {
                JsonUtil.parseAttributes(parser, result.attributes);
            } else if ("geometry".equals(name) && token == JsonToken.START_OBJECT) {
                result.geometry = GeometryEngine.jsonToGeometry(parser).getGeometry();
            } else {
                parser.skipChildren();
            }
        }
        return result;
    }
}
