/*
 * Sends a reverse geocoding request to the "/reverseGeocode" operation of a locator service and
 * turns the JSON reply into one LocatorReverseGeocodeResult. The request parameters come from the
 * ReverseGeocodeParams given at construction and are generated when reverseGeocode runs.
 */
package com.esri.core.internal.tasks.geocode;

import com.esri.core.internal.io.handler.RequestHandler;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.geocode.LocatorReverseGeocodeResult;

import org.codehaus.jackson.JsonParser;

public class ReverseGeocodeTask extends ServiceTask {

  private static final long serialVersionUID = 1L;

  @Override
  public Object execute() {
    // Lets the generic task machinery run this task; the returned object is the parsed reverse
    // geocode result.
    return reverseGeocode();
  }

  public ReverseGeocodeTask(ReverseGeocodeParams params, String url, UserCredentials credentials) {
    // Delegates with a null listener.
    this(params, url, credentials, null);
  }

  public ReverseGeocodeTask(ReverseGeocodeParams params, String url, UserCredentials credentials,
      TaskListener listener) {
    super(params, url, credentials, listener);
  }

  public LocatorReverseGeocodeResult reverseGeocode() {
    JsonParser parser =
        RequestHandler.requestJson(
            getServiceURL() + "/reverseGeocode", 
            actionInput.generateRequestParams(), getServiceCredentials());

    // All reading of the reply is left to LocatorReverseGeocodeResult.fromJson.
    return LocatorReverseGeocodeResult.fromJson(parser);
  }
}
