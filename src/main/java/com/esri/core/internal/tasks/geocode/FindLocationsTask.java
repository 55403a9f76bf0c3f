/*
 * Searches a locator service by text through its "/find" operation and returns the matches as a
 * list of LocatorGeocodeResult objects. findLocations builds the request from the geocode
 * parameters given at construction, then reads the "locations" array and the "spatialReference"
 * field of the top-level JSON object and skips all other fields. The spatial reference is attached
 * to every location, whether it appears before or after the array.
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

public class FindLocationsTask extends ServiceTask {

  private static final long serialVersionUID = 1L;

  @Override
  public Object execute() throws Exception {
    return findLocations();
  }

  public FindLocationsTask(GeocodeParams params,
      String url, UserCredentials credentials) {
    // Delegates with a null listener.
    this(params, url, credentials, null);
  }

  public FindLocationsTask(GeocodeParams params,
      String url, UserCredentials credentials,
      TaskListener listener) {
    super(params, url, credentials, listener);
  }

  public List findLocations() throws Exception {
    JsonParser parser =
        RequestHandler.requestJson(
            getServiceURL() + "/find", 
            actionInput.generateRequestParams(), getServiceCredentials());

    // A reply that is not a JSON object is reported as a service exception instead of being
    // parsed.
    if (!JsonUtil.isObjectStart(parser)) {
      throw new EsriServiceException("This response cannot be parsed.");
    }

    // Returned even when no "locations" field is present, so callers get an empty list rather than
    // null.
    ArrayList locationList = new ArrayList();
    SpatialReference sr = null;
    while (parser.nextToken() != JsonToken.END_OBJECT) {
      String attr = parser.getCurrentName();
      parser.nextToken();

      if ("locations".equals(attr)) {
        while (parser.nextToken() != JsonToken.END_ARRAY) {
          LocatorGeocodeResult locateResult = LocatorGeocodeResult.fromJson(parser);
          // Applies a spatial reference already read earlier in the reply to each new location.
          if (sr != null) {
            locateResult.setSpatialreference(sr);
          }
          locationList.add(locateResult);
        }
      } else if ("spatialReference".equals(attr)) {
        sr = SpatialReference.fromJson(parser);
        // When the spatial reference arrives after the locations, it is set on those already in
        // the list.
        if (!locationList.isEmpty()) {
          // update spatial ref for all locations
          for (Iterator iterator = locationList.iterator(); iterator.hasNext();) {
            LocatorGeocodeResult result = (LocatorGeocodeResult) iterator.next();
            result.setSpatialreference(sr);
          }
        }
      } else {
        // Skips the whole value of any other field, nested content included.
        parser.skipChildren();
      }
    }

    return locationList;
  }
  
}
