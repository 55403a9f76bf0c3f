/*
 * Sends a batch geocoding request to the "/geocodeAddresses" operation of a locator service and
 * parses the reply into a single BatchGeocodeResult. The request body comes from the parameter
 * object given at construction, which in practice is built by BatchGeocodeParams.
 */
package com.esri.core.internal.tasks.geocode;

import com.esri.core.internal.io.handler.RequestHandler;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskParameters;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.geocode.BatchGeocodeResult;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;

public class BatchGeocodeTask extends ServiceTask {

  private static final long serialVersionUID = 1L;

  @Override
  public Object execute() throws Exception {
    return geocodeAddresses();
  }

  public BatchGeocodeTask(TaskParameters params, String url,
      UserCredentials credentials) {
    // Delegates with a null listener.
    this(params, url, credentials, null);
  }

  public BatchGeocodeTask(TaskParameters params, String url,
      UserCredentials credentials, TaskListener listener) {
    super(params, url, credentials, listener);
  }

  
  public BatchGeocodeResult geocodeAddresses() throws Exception {
    
    // Parameters are generated at call time, so changes to the parameter object before execution
    // are included in the request.
    JsonParser parser =
        RequestHandler.requestJson(
            getServiceURL() + "/geocodeAddresses", 
            actionInput.generateRequestParams(), getServiceCredentials());
    
    // All parsing of the reply, including any error content, is left to
    // BatchGeocodeResult.fromJson.
    return BatchGeocodeResult.fromJson(parser);
  }
}
