// Stand-in for the map SDK's KMLFeatureInfo: one KML feature as the KML service lists it, by id and name.
package com.esri.core.internal.value;

import com.esri.core.internal.util.JsonUtil;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;

public class KMLFeatureInfo {

    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public static KMLFeatureInfo fromJson(JsonParser parser) throws IOException {
        JsonNode node = JsonUtil.getObjectMapper().readTree(parser);
        KMLFeatureInfo value = new KMLFeatureInfo();
        value.id = node.path("id").asInt();
        value.name = node.path("name").getTextValue();
        return value;
    }
}
