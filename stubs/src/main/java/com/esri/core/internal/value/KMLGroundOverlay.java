// Stand-in for the map SDK's KMLGroundOverlay: a KML ground overlay as the KML service lists it, by id and name.
package com.esri.core.internal.value;

import com.esri.core.internal.util.JsonUtil;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;

public class KMLGroundOverlay {

    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public static KMLGroundOverlay fromJson(JsonParser parser) throws IOException {
        JsonNode node = JsonUtil.getObjectMapper().readTree(parser);
        KMLGroundOverlay value = new KMLGroundOverlay();
        value.id = node.path("id").asInt();
        value.name = node.path("name").getTextValue();
        return value;
    }
}
