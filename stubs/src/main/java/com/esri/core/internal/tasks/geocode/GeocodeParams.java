// Stand-in for the map SDK's GeocodeParams: the request fields of a find or findAddressCandidates call, as given.
package com.esri.core.internal.tasks.geocode;

import com.esri.core.internal.tasks.TaskParameters;

import java.util.LinkedHashMap;
import java.util.Map;

public class GeocodeParams extends TaskParameters {

    private static final long serialVersionUID = 1L;

    private final Map<String, String> fields;

    public GeocodeParams(Map<String, String> fields) {
        this.fields = new LinkedHashMap<String, String>(fields);
    }

    @Override
    public Map generateRequestParams() {
        return new LinkedHashMap<String, String>(fields);
    }

    @Override
    public boolean validate() {
        return !fields.isEmpty();
    }
}
