/*
 * Sends the batch geocode parameters to the service's geocodeAddresses endpoint and turns the JSON
 * reply into a BatchGeocodeResult; execute just runs that one request.
 */
package com.esri.core.internal.tasks.ags.geocode;

import com.esri.core.internal.io.handler.RequestHandler;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.BaseTask;
import com.esri.core.internal.tasks.TaskParameters;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.ags.geocode.BatchGeocodeResult;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;

public class BatchGeocodeTask extends BaseTask {
	private static final long serialVersionUID = 1L;

	@Override
	public Object execute() throws Exception {
		return geocodeAddresses();
	}

	/**
	 * No listener is attached in this form.
	 */
	public BatchGeocodeTask(TaskParameters param, String serviceUrl, UserCredentials usercredentials) {
		this(param, serviceUrl, usercredentials, null);
	}

	public BatchGeocodeTask(TaskParameters param, final String serviceUrl, UserCredentials usercredentials,
			final TaskListener listener) {
		super(param, serviceUrl, usercredentials, listener);
	}

	public BatchGeocodeResult geocodeAddresses() throws Exception {
		// The request map is built from the parameters at this moment, so changes made to them
		// before execute are sent.
		JsonParser jp = RequestHandler.requestJson(getServiceURL() + "/geocodeAddresses", actionInput.generateRequestParams(),
				getServiceCredentials());
		return BatchGeocodeResult.fromJson(jp);
	}
}
