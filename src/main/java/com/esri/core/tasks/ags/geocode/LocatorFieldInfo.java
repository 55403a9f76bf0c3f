package com.esri.core.tasks.ags.geocode;

import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.EsriServiceException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * <p>
 * This class provides information on a field from a geocode service.
 */
@Deprecated
public class LocatorFieldInfo {
    /**
     * These fields are set only by fromJson. Members absent from the JSON stay null, or false for
     * required.
     */
    private String alias;
    private String name;
    private boolean required;
    private String type;

    /**
     * @return The name of the field for the geocoding service
     */
    public String getName() {
        return name;
    }

    /**
     * @return The alias of the field for the geocoding service
     */
    public String getAlias() {
        return alias;
    }

    /**
     * @return Whether this field is required to be set for the
     *         {@link Locator#geocode(Map, List, SpatialReference)} method
     */
    public boolean isRequired() {
        return required;
    }

    /**
     * @return The type of the field
     */
    public String getType() {
        return type;
    }

    /**
     * Reads one field description. The parser must be at the start of an object, or
     * EsriServiceException is thrown. Members other than name, alias, required and type are
     * skipped.
     */
    static LocatorFieldInfo fromJson(JsonParser jsonParser) throws java.io.IOException {
        if (!JsonUtil.isObjectStart(jsonParser)) {
            throw new EsriServiceException("This response cannot be parsed.");
        }
        LocatorFieldInfo result = new LocatorFieldInfo();

        while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
            String currentName = jsonParser.getCurrentName();
            jsonParser.nextToken();
            if ("name".equals(currentName)) {
                result.name = jsonParser.getText();
            } else if ("alias".equals(currentName)) {
                result.alias = jsonParser.getText();
            } else if ("required".equals(currentName)) {
                // getBooleanValue needs a JSON boolean token. A quoted "true" makes it throw
                // JsonParseException.
                result.required = jsonParser.getBooleanValue();
            } else if ("type".equals(currentName)) {
                result.type = jsonParser.getText();
            } else {
                jsonParser.skipChildren();
            }
        }

        return result;
    }

    @Override
    public String toString() {
        return "LocatorFieldInfo [alias=" + alias + ", name=" + name
                + ", required=" + required + ", type=" + type + "]";
    }
}
