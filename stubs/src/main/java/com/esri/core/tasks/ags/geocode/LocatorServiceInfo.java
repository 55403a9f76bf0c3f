// Stand-in for the map SDK's LocatorServiceInfo: a geocode service's address fields and spatial reference.
package com.esri.core.tasks.ags.geocode;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.EsriServiceException;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class LocatorServiceInfo {

    private final List<LocatorFieldInfo> addressFields = new ArrayList<LocatorFieldInfo>();
    private SpatialReference spatialReference;

    public List<LocatorFieldInfo> getAddressFields() {
        return addressFields;
    }

    public SpatialReference getSpatialReference() {
        return spatialReference;
    }

    public static LocatorServiceInfo fromJson(JsonParser parser) throws Exception {
        if (!JsonUtil.isObjectStart(parser)) {
            throw new EsriServiceException("This response cannot be parsed.");
        }
        LocatorServiceInfo info = new LocatorServiceInfo();
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String name = parser.getCurrentName();
            JsonToken token = parser.nextToken();
            if ("addressFields".equals(name) && token == JsonToken.START_ARRAY) {
                while (parser.nextToken() != JsonToken.END_ARRAY) {
                    info.addressFields.add(LocatorFieldInfo.fromJson(parser));
                }
            } else if ("spatialReference".equals(name) && token == JsonToken.START_OBJECT) {
                info.spatialReference = SpatialReference.fromJson(parser);
            } else {
                parser.skipChildren();
            }
        }
        parser.close();
        return info;
    }
}
