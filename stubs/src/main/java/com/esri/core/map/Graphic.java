// Stand-in for the map SDK's Graphic: a geometry with a symbol and attributes kept as given (nothing is drawn).
package com.esri.core.map;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.symbol.Symbol;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class Graphic {

    private final Geometry geometry;
    private final Symbol symbol;
    private final Map<String, Object> attributes = new LinkedHashMap<String, Object>();

    public Graphic(Geometry geometry, Symbol symbol) {
        this(geometry, symbol, null);
    }

    public Graphic(Geometry geometry, Symbol symbol, Map attributes) {
        this.geometry = geometry;
        this.symbol = symbol;
        if (attributes != null) {
            this.attributes.putAll(attributes);
        }
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public Symbol getSymbol() {
        return symbol;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public Object getAttributeValue(String name) {
        return attributes.get(name);
    }

    /** Reads a REST feature {geometry, attributes}; null when the parser is not at an object. */
    public static Graphic fromJson(JsonParser parser) throws IOException {
        if (!JsonUtil.isObjectStart(parser)) {
            return null;
        }
        Geometry geometry = null;
        Map<String, Object> attributes = new LinkedHashMap<String, Object>();
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String name = parser.getCurrentName();
            JsonToken token = parser.nextToken();
            if ("geometry".equals(name) && token == JsonToken.START_OBJECT) {
                MapGeometry mapGeometry = GeometryEngine.jsonToGeometry(parser);
                geometry = mapGeometry == null ? null : mapGeometry.getGeometry();
            } else if ("attributes".equals(name) && token == JsonToken.START_OBJECT) {
                JsonUtil.parseAttributes(parser, attributes);
            } else {
                parser.skipChildren();
            }
        }
        return new Graphic(geometry, null, attributes);
    }
}
