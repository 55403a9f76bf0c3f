/*
 * Runs a find request against a map service and turns the JSON reply into a list of results. find
 * builds the request from the FindParameters passed at construction, appending "/find" to the
 * service URL, opens a JSON stream, and hands it to parseFindResults, which walks the top-level
 * object and reads only the "results" array. The parser is closed in every case once parsing ends.
 */
package com.esri.core.internal.tasks.ags.find;

import com.esri.core.internal.io.handler.RequestHandler;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.ags.find.FindResult;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class FindTask extends ServiceTask
{

    private static final long serialVersionUID = 1L;

    @Override
    public Object execute() throws java.io.IOException {
        // Lets the generic task machinery run this task; the returned object is the list from
        // find.
        return find();
    }
    
    
    public FindTask(FindParameters args, String url, UserCredentials credentials, TaskListener listener) {
        super(args, url, credentials, listener);
    }
    
    public FindTask(FindParameters args, String url, UserCredentials credentials) {
        super(args, url, credentials);
    }
    
    public List find() throws java.io.IOException {
        JsonParser parser = null;
        try{
            // The request parameters come from the parameter object passed at construction, so a
            // missing search text fails here through its exception before any network call.
            parser = RequestHandler.openJsonStream(getServiceURL() + "/find", 
                    actionInput.generateRequestParams(), 
                    getServiceCredentials());
    
            return parseFindResults(parser);
        }finally{
            // Closed in finally so the stream is released whether parsing returns normally or
            // throws.
            if (parser != null){
                parser.close();
            }
        }
        
    }
    
    private List parseFindResults(JsonParser parser)
            throws java.io.IOException {
        List results = null;
        // A reply that does not start with a JSON object yields null rather than an exception.
        if (!JsonUtil.isObjectStart(parser)) {
            return null;
        }
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String attr = parser.getCurrentName();
            // Moves from the field name to its value so the value is the current token for the
            // checks below.
            parser.nextToken();
            if ("results".equals(attr)) {
                JsonToken cToken = parser.getCurrentToken();
                if (cToken == JsonToken.START_ARRAY) {
                    while (parser.nextToken() != JsonToken.END_ARRAY) {
                        // The list is created only on the first element, so a missing or empty
                        // "results" array returns null, not an empty list.
                        if (results == null) {
                            results = new ArrayList();
                        }
                        results.add(FindResult.fromJson(parser));
                    }
                }
            } else {
                // Any other field's value, including nested objects and arrays, is skipped as a
                // whole so the loop lands on the next top-level name.
                parser.skipChildren();
            }
        }

        return results;
    }

}
