// Stand-in for the map SDK's AttributeParameterValue: a network attribute's parameter and its value.
package com.esri.core.tasks.ags.na;

import com.esri.core.internal.util.JsonUtil;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;

public class AttributeParameterValue {

    private String attributeName;
    private String parameterName;
    private String value;

    public AttributeParameterValue(String attributeName, String parameterName, String value) {
        this.attributeName = attributeName;
        this.parameterName = parameterName;
        this.value = value;
    }

    public String toJson() {
        return "{\"attributeName\":\"" + attributeName + "\",\"parameterName\":\"" + parameterName
                + "\",\"value\":\"" + value + "\"}";
    }

    public static AttributeParameterValue fromJson(JsonParser parser) throws IOException {
        JsonNode node = JsonUtil.getObjectMapper().readTree(parser);
        return new AttributeParameterValue(node.path("attributeName").getTextValue(),
                node.path("parameterName").getTextValue(), node.path("value").asText());
    }
}
