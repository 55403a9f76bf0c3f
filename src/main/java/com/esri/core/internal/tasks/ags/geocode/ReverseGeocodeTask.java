/*
 * Runs one reverse geocode request against the service's reverseGeocode endpoint and parses the
 * reply into a LocatorReverseGeocodeResult, which execute returns.
 */
package com.esri.core.internal.tasks.ags.geocode;

import com.esri.core.internal.io.handler.RequestHandler;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.BaseTask;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.ags.geocode.LocatorReverseGeocodeResult;

public class ReverseGeocodeTask extends BaseTask {
	private static final long serialVersionUID = 1L;

	@Override
	public Object execute() {
		return reverseGeocode();
	}

	public ReverseGeocodeTask(ReverseGeocodeParameters taskParameters,
			String serviceURL, UserCredentials usercredentials) {
		this(taskParameters, serviceURL, usercredentials, null);
	}

	public ReverseGeocodeTask(ReverseGeocodeParameters taskParameters,
			String serviceURL, UserCredentials usercredentials,
			TaskListener listener) {
		super(taskParameters, serviceURL, usercredentials, listener);
	}

	public LocatorReverseGeocodeResult reverseGeocode() {
		// The request map is built on each call, and the parser goes straight to fromJson with no
		// check of the top-level token here.
		return LocatorReverseGeocodeResult.fromJson(RequestHandler.requestJson(getServiceURL()
				+ "/reverseGeocode", actionInput.generateRequestParams(),
				getServiceCredentials()));
	}
}
