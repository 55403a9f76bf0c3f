// Stand-in for the map SDK's JsonUtil: Jackson helpers that the REST parsers call.
package com.esri.core.internal.util;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.renderer.ClassBreaksRenderer;
import com.esri.core.renderer.Renderer;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.ObjectMapper;

public class JsonUtil {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static ObjectMapper getObjectMapper() {
        return MAPPER;
    }

    /**
     * Steps a fresh parser onto its first token, then tells whether the current token opens an
     * object. Unreadable input counts as no object.
     */
    public static boolean isObjectStart(JsonParser parser) {
        try {
            if (parser.getCurrentToken() == null) {
                parser.nextToken();
            }
            return parser.getCurrentToken() == JsonToken.START_OBJECT;
        } catch (IOException e) {
            return false;
        }
    }

    public static JsonGenerator createGenerator(Writer writer) {
        try {
            return MAPPER.getJsonFactory().createJsonGenerator(writer);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static JsonParser createParser(String json) {
        try {
            return MAPPER.getJsonFactory().createJsonParser(json);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads the object at the current token into map: whole numbers as Integer (Long when large),
     * other numbers as Double, strings, booleans and nulls as they are; nested values are skipped.
     */
    public static void parseAttributes(JsonParser parser, Map attributes) throws IOException {
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String name = parser.getCurrentName();
            JsonToken token = parser.nextToken();
            Object value = null;
            if (token == JsonToken.VALUE_NUMBER_INT) {
                value = parser.getNumberValue();
            } else if (token == JsonToken.VALUE_NUMBER_FLOAT) {
                value = parser.getDoubleValue();
            } else if (token == JsonToken.VALUE_STRING) {
                value = parser.getText();
            } else if (token == JsonToken.VALUE_TRUE || token == JsonToken.VALUE_FALSE) {
                value = parser.getBooleanValue();
            } else {
                parser.skipChildren();
            }
            attributes.put(name, value);
        }
    }

    /** "esriGeometryPoint" gives Point; an unknown name gives null. */
    public static Geometry.Type toGeometryType(String name) {
        for (Geometry.Type type : Geometry.Type.values()) {
            if (type != Geometry.Type.Unknown && type != Geometry.Type.Line
                    && GeometryUtils.getGeometryTypeName(type).equals(name)) {
                return type;
            }
        }
        return null;
    }

    public static MapGeometry parseMapGeometry(JsonParser parser) {
        return GeometryEngine.jsonToGeometry(parser);
    }

    /** A "classBreaks" reply gives a ClassBreaksRenderer; other renderer types give null. */
    public static Renderer parseRenderer(JsonParser parser) throws IOException {
        JsonNode node = MAPPER.readTree(parser);
        if (node == null || !"classBreaks".equals(node.path("type").getTextValue())) {
            return null;
        }
        JsonNode infos = node.path("classBreakInfos");
        double[] maxValues = new double[infos.size()];
        String[] labels = new String[infos.size()];
        for (int i = 0; i < infos.size(); i++) {
            maxValues[i] = infos.get(i).path("classMaxValue").asDouble();
            labels[i] = infos.get(i).path("label").getTextValue();
        }
        return new ClassBreaksRenderer(node.path("field").getTextValue(),
                node.path("minValue").asDouble(), maxValues, labels);
    }
}
