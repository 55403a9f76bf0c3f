/*
 * Turns a free-form parameter map plus optional output fields and output spatial reference into
 * the request map for a locator find call.
 */
package com.esri.core.internal.tasks.ags.geocode;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskParameters;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FindParameters extends TaskParameters {
    private static final long serialVersionUID = 1L;

    /**
     * Must not be null, as putAll on a null map throws NullPointerException. Its entries go in
     * first, so any outFields or outSR key in it is replaced below.
     */
    public Map parameters;

    public List outFields;

    public SpatialReference outSpatialReference;

    @Override
    public Map generateRequestParams() {
        Map params = new LinkedHashMap();
        params.putAll(this.parameters);

        if ((this.outFields != null) && (this.outFields.size() > 0)) {
            StringBuilder output = new StringBuilder();
            for (Iterator fieldIterator = this.outFields.iterator(); fieldIterator.hasNext(); ) {
                String field = (String) fieldIterator.next();
                // Every name gets a trailing comma and the last one is cut off afterwards, so
                // ["Addr","Score"] becomes "Addr,Score".
                output.append(field);
                output.append(",");
            }
            params.put(
                    "outFields",
                    output.substring(0, output.length() - 1));
        } else {
            // A null or empty list asks for all fields.
            params.put("outFields", "*");
        }

        if (this.outSpatialReference != null) {
            params.put(
                    "outSR",
                    String.valueOf(this.outSpatialReference.getID()));
        }

        return params;
    }

    @Override
    public boolean validate() {
        return true;
    }
}
