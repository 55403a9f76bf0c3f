/*
 * Runs a find request against the service's find endpoint and reads the JSON reply into a list of
 * LocatorGeocodeResult. Entries of the locations array become results, and a spatial reference
 * field is applied to every result, both those read after it and those already read before it.
 * Other top-level fields are skipped.
 */
package com.esri.core.internal.tasks.ags.geocode;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.RequestHandler;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.BaseTask;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.ags.geocode.LocatorGeocodeResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class FindTask extends BaseTask {
    private static final long serialVersionUID = 1L;

    @Override
    public Object execute() throws Exception {
        return find();
    }

    public FindTask(FindParameters param, String url, UserCredentials cred) {
        this(param, url, cred, null);
    }

    public FindTask(FindParameters param, final String url, UserCredentials cred, final TaskListener listener) {
        super(param, url, cred, listener);
    }

    public List find() throws Exception {
        String url = getServiceURL() + "/find";

        JsonParser jp = RequestHandler.requestJson(url, actionInput.generateRequestParams(), getServiceCredentials());
        // The reply must open with a JSON object, or an EsriServiceException is thrown and nothing
        // is parsed.
        if (!JsonUtil.isObjectStart(jp)) {
            throw new EsriServiceException("This response cannot be parsed.");
        }

        List geocodeResults = new ArrayList();

        SpatialReference sr = null;
        // One top-level field per pass, until the reply object closes.
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String field = jp.getCurrentName();
            // Steps onto the field's value so the branches start at its first token.
            jp.nextToken();

            if ("locations".equals(field)) {
                // Each token here starts one location; an empty array leaves the list empty.
                while (jp.nextToken() != JsonToken.END_ARRAY) {
                    LocatorGeocodeResult result = LocatorGeocodeResult
                            .fromJson(jp);
                    if (sr != null)
                        result.setSpatialreference(sr);
                    geocodeResults.add(result);
                }
            } else if ("spatialReference".equals(field)) {
                // Remembered so that locations parsed after this field are given it at once.
                sr = SpatialReference.fromJson(jp);
                // results read before the spatial reference get it afterwards
                if (!geocodeResults.isEmpty()) {
                    for (Iterator resultIterator = geocodeResults.iterator(); resultIterator.hasNext(); ) {
                        LocatorGeocodeResult result = (LocatorGeocodeResult) resultIterator
                                .next();
                        result.setSpatialreference(sr);
                    }
                }
            } else {
                // Unknown fields are skipped in full, including any nested structure.
                jp.skipChildren();
            }
        }
        return geocodeResults;
    }
}
