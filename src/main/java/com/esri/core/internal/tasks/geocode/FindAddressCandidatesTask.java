/*
 * Asks a locator service for the address candidates matching the given geocode parameters and
 * returns them as a list of LocatorGeocodeResult objects. findAddressCandidates posts to
 * "/findAddressCandidates", then walks the top-level JSON object, reading the "candidates" array
 * and the "spatialReference" field and skipping everything else. Whichever of those two fields
 * comes first, every candidate ends up carrying the reply's spatial reference.
 */
package com.esri.core.internal.tasks.geocode;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.RequestHandler;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.geocode.LocatorGeocodeResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class FindAddressCandidatesTask extends ServiceTask {

  private static final long serialVersionUID = 1L;

  @Override
  public Object execute() throws Exception {
    return findAddressCandidates();
  }

  public FindAddressCandidatesTask(GeocodeParams params,
      String url, UserCredentials credentials) {
    // Delegates with a null listener.
    this(params, url, credentials, null);
  }

  public FindAddressCandidatesTask(GeocodeParams params,
      String url, UserCredentials credentials,
      TaskListener listener) {
    super(params, url, credentials, listener);
  }

  
  public List findAddressCandidates() throws Exception {
    JsonParser parser =
        RequestHandler.requestJson(
            getServiceURL() + "/findAddressCandidates", 
            actionInput.generateRequestParams(), getServiceCredentials());

    // Anything other than a JSON object at the start of the reply is reported as a service
    // exception.
    if (!JsonUtil.isObjectStart(parser)) {
      throw new EsriServiceException("This response cannot be parsed.");
    }

    // Starts empty, so a reply without candidates returns an empty list rather than null.
    ArrayList candidatesList = new ArrayList();
    SpatialReference sr = null;
    while (parser.nextToken() != JsonToken.END_OBJECT) {
      String attr = parser.getCurrentName();
      parser.nextToken();

      if ("candidates".equals(attr)) {
        // Reads array elements until the closing bracket; each call to fromJson starts with the
        // parser on that element's first token.
        while (parser.nextToken() != JsonToken.END_ARRAY) {
          LocatorGeocodeResult candidateResult = LocatorGeocodeResult.fromJson(parser);
          // Covers replies where the spatial reference came before the candidates.
          if (sr != null) {
            candidateResult.setSpatialreference(sr);
          }
          candidatesList.add(candidateResult);
        }
      } else if ("spatialReference".equals(attr)) {
        sr = SpatialReference.fromJson(parser);
        // Covers replies where the spatial reference comes after the candidates, by going back
        // over those already parsed.
        if (!candidatesList.isEmpty()) {
          // update spatial ref for all candidates
          for (Iterator iterator = candidatesList.iterator(); iterator.hasNext();) {
            LocatorGeocodeResult result = (LocatorGeocodeResult) iterator.next();
            result.setSpatialreference(sr);
          }
        }
      } else {
        // Skips the whole value of any other field, nested content included.
        parser.skipChildren();
      }
    }

    return candidatesList;
  }
  
}
