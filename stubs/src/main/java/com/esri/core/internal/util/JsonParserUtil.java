// Stand-in for the map SDK's JsonParserUtil: object test, geometry and attribute reading for the query parsers.
package com.esri.core.internal.util;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.map.Graphic;

import java.io.IOException;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class JsonParserUtil {

    public static boolean isObjectStart(JsonParser parser) {
        return JsonUtil.isObjectStart(parser);
    }

    /** Reads the geometry object at the current token into a Graphic with no symbol or attributes. */
    public static Graphic parseGraphic(JsonParser parser) {
        MapGeometry geometry = parser.getCurrentToken() == JsonToken.START_OBJECT
                ? GeometryEngine.jsonToGeometry(parser) : null;
        return new Graphic(geometry == null ? null : geometry.getGeometry(), null);
    }

    public static void parseAttributes(JsonParser parser, Map attributes) throws IOException {
        JsonUtil.parseAttributes(parser, attributes);
    }
}
