package com.esri.core.internal.kml;

import com.esri.core.internal.io.handler.RequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.io.EsriServiceException;
import com.esri.core.map.CallbackListener;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;

/**
 * Task that sends a KML file's URL to the KML utility service and parses the
 * returned json response.
 */

public class KmlTask extends ServiceTask {

	private static final long serialVersionUID = 1L;

	// Server URL the KML request is sent to
	static String kmlUrl = "http://utility.arcgis.com/sharing/kml";
	/**
	 * Receives each feature layer, ground overlay and network link as soon as it is parsed, before
	 * query returns.
	 */
	private CallbackListener listener;

	/**
	 * Constructs a KmlTask with the given KML parameters.
	 * 
	 * @param params
	 *            KML parameters used for requesting the file
	 * @param listener
	 *            callback notified of the parsed feature layers, ground
	 *            overlays and network links
	 * @throws EsriServiceException
	 *             if the KML file's URL is missing
	 */
	public KmlTask(KmlTaskParams params, CallbackListener listener) {
		// Requests always go to the utility service; the KML file's own URL travels as the "url"
		// request parameter.
		super(params, kmlUrl, null);
		// params must be non-null, and a missing or empty URL fails here rather than at request
		// time.
		if (params.validate() == false) {
			throw new EsriServiceException("KML file's URL is missing");
		}
		this.listener = listener;
	}

	@Override
	public Object execute() throws Exception {
		return query();
	}

	/*
	 * Executes the request by adding the KML params and decodes the returned
	 * json response into a <code>KmlResponse</code>
	 * 
	 * @return KmlResponse
	 * 
	 * @throws IOException
	 */

	public KmlResponse query() throws Exception {
		JsonParser parser = RequestHandler.sendJsonRequest(serviceURL, actionInput
				.generateRequestParams(), null);
		KmlResponse response = KmlResponse.parse(parser, listener);

		// Closes the parser when parsing stopped before the end of the stream.
		if (!parser.isClosed()) {
			parser.close();
		}
		return response;
	}

}
