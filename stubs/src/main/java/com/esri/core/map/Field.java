// Stand-in for the map SDK's Field: a REST field description with its type as a number code.
package com.esri.core.map;

import com.esri.core.internal.util.JsonUtil;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;

public class Field {

    // A field type's code is ten times its place in this list: 30 double, 50 integer, 80 object id.
    private static final String[] REST_TYPES = {"esriFieldTypeDate", "esriFieldTypeSingle",
        "esriFieldTypeDouble", "esriFieldTypeSmallInteger", "esriFieldTypeInteger",
        "esriFieldTypeString", "esriFieldTypeGlobalID", "esriFieldTypeOID"};

    private String name;
    private int fieldType;

    public String getName() {
        return name;
    }

    /** 0 for a REST type not listed in REST_TYPES. */
    public int getFieldType() {
        return fieldType;
    }

    public static Field fromJson(JsonParser parser) throws IOException {
        JsonNode node = JsonUtil.getObjectMapper().readTree(parser);
        Field field = new Field();
        field.name = node.path("name").getTextValue();
        for (int i = 0; i < REST_TYPES.length; i++) {
            if (REST_TYPES[i].equals(node.path("type").getTextValue())) {
                field.fieldType = (i + 1) * 10;
            }
        }
        return field;
    }
}
