package com.esri.core.tasks.ags.geocode;

import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.CredentialHandler;
import com.esri.core.internal.io.handler.RequestHandler;
import com.esri.core.internal.tasks.ags.geocode.FindAddressCandidatesTask;
import com.esri.core.internal.tasks.ags.geocode.FindParameters;
import com.esri.core.internal.tasks.ags.geocode.FindTask;
import com.esri.core.internal.tasks.ags.geocode.ReverseGeocodeParameters;
import com.esri.core.internal.tasks.ags.geocode.ReverseGeocodeTask;
import com.esri.core.io.UserCredentials;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;

/**
 * <p>
 * This class provides geocode operations using a Locator service.
 * <p/>
 * Sample code to perform a simple find operation:
 *
 * <pre>
 * // initialize find parameter
 * LocatorFindParameters params = new LocatorFindParameters(&quot;test&quot;);
 * params.setSourceCountry(&quot;USA&quot;);
 *
 * // initialize locator with url
 * Locator locator = new Locator(&quot;http://geocode.arcgis.com/arcgis/rest/services/World/GeocodeServer&quot;);
 * List&lt;LocatorGeocodeResult&gt; response = locator.find(params);
 * for (LocatorGeocodeResult geocodeResult : response) {
 * 	System.out.println(geocodeResult.getAddress());
 * 	System.out.println(geocodeResult.getLocation().getX() + &quot;,&quot;
 * 			+ geocodeResult.getLocation().getY());
 * }
 * </pre>
 *
 * <p/>
 * Sample code to perform a simple geocode operation:
 *
 * <pre>
 * Locator locator = new Locator(&quot;http://geocode.arcgis.com/arcgis/rest/services/World/GeocodeServer&quot;);
 * Map&lt;String, String&gt; address = new HashMap&lt;String, String&gt;();
 * address.put(&quot;Address&quot;, &amp;lt;your-street-address&amp;gt;);
 * address.put(&quot;City&quot;, &amp;lt;your-city&amp;gt;);
 * address.put(&quot;Postal&quot;, &amp;lt;your-postal-code&amp;gt;);
 *
 * List&lt;LocatorGeocodeResult&gt; response = locator.geocode(address, null,
 * 		&amp;lt;your-spatial-reference&amp;gt;);
 * </pre>
 *
 * <p/>
 * Sample code to perform a simple reverse geocode:
 *
 * <pre>
 * Locator locator = new Locator(&quot;http://geocode.arcgis.com/arcgis/rest/services/World/GeocodeServer&quot;);
 * double distance = 0;
 * Point location = new Point(77.008444, 38.9107);
 * SpatialReference inLocationSR = SpatialReference.create(4326);
 * SpatialReference outGeocodeSR = SpatialReference.create(&amp;lt;your-spatial-reference&amp;gt;);
 *
 * LocatorReverseGeocodeResult response = locator.reverseGeocode(location,
 * 		distance, inLocationSR, outGeocodeSR);
 * </pre>
 *
 * @see com.esri.core.tasks.ags.geocode.LocatorGeocodeResult
 */
@Deprecated
public class Locator {

	/**
	 * Service used by the no-argument constructor.
	 */
	private static final String ESRI_WORLD_LOCATOR_URL = "http://geocode.arcgis.com/arcgis/rest/services/World/GeocodeServer";

	private String url;
	private UserCredentials credential = null;

	/**
	 * Initialize Locator task with ESRI World Geocoding service. Calling this
	 * constructor is equivalent to:
	 *
	 * <pre>
	 * Locator(&quot;http://geocode.arcgis.com/arcgis/rest/services/World/GeocodeServer&quot;);
	 * </pre>
	 */
	public Locator() {
		url = ESRI_WORLD_LOCATOR_URL;
	}

	/**
	 * Initialize Locator task with the URL of a geocode service.
	 *
	 * @param url
	 *            A geocode server url.
	 */
	public Locator(String url) {
		// The URL is stored as given, without checking.
		this.url = url;
	}

	/**
	 * Initialize Locator task with an ArcGIS geocode server url and user
	 * credentials.
	 *
	 * @param url
	 *            A geocode server url
	 * @param userCredentials
	 *            Credentials to access secure content through this geocode
	 *            server. A copy of them is kept.
	 */
	public Locator(String url, UserCredentials userCredentials) {
		this.url = url;
		// A copy is taken, so later changes to the caller's credentials do not reach this locator.
		// Null stays null.
		credential = userCredentials != null ? userCredentials.getCopy() : null;
	}

	/**
	 * Returns the URL of the geocode resource for this Locator.
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * This method returns information about the geocoding service.
	 *
	 * @return a LocatorServiceInfo object contains service information
	 * @throws JsonParseException
	 *             if the server response cannot be parsed.
	 * @see LocatorServiceInfo
	 */
	public LocatorServiceInfo getInfo() throws Exception {

		// Requests the service description from the base URL. Credentials are resolved for that
		// URL on every call.
		JsonParser response = RequestHandler.fetchJson(url, null, CredentialHandler.forUrl(url, credential));

		return LocatorServiceInfo.fromJson(response);
	}

	/**
	 * Geocodes the address in the supplied Map and returns the result.
	 *
	 * @param address
	 *            A Map containing the address fields as described in
	 *            the {@link #getInfo()}.
	 * @param requestedFields
	 *            Any additional fields to return in the results.
	 * @return A list containing location information returned for all matching
	 *         addresses.
	 * @throws JsonParseException
	 *             if the server response cannot be parsed.
	 */
	public List geocode(Map address, List requestedFields)
			throws Exception {
		// Passes a null output spatial reference, so none is set in the request parameters.
		return geocode(address, requestedFields, null);
	}

	/**
	 * Geocodes the address in the supplied Map and returns the result.
	 *
	 * @param addressFields
	 *            A Map containing the address fields as described in
	 *            the {@link #getInfo()}.
	 * @param requestedFields
	 *            Any additional fields to return in the results.
	 * @param spatialRef
	 *            The output spatial reference.
	 *
	 * @return A list containing location information returned for all matching
	 *         addresses.
	 * @throws JsonParseException
	 *             if the server response cannot be parsed.
	 */
	public List geocode(Map addressFields, List requestedFields,
			SpatialReference spatialRef) throws Exception {

		// The address map becomes the request parameters as is. Its keys must match the service's
		// address field names as listed by getInfo.
		FindParameters findParams = createGeocodeParams(addressFields,
				requestedFields, spatialRef);
		FindAddressCandidatesTask findAddressCandidatesTask = new FindAddressCandidatesTask(
				findParams, url, credential);
		return findAddressCandidatesTask.findAddressCandidates();

	}


	/**
	 * getParams builds a new FindParameters on every call and stores it in locatorParams. Since
	 * that field takes part in its equals and hashCode, calling find can change their results.
	 */
	public List find(LocatorFindParameters locatorParams)throws Exception {

		FindParameters params = locatorParams.getParams();
		FindTask  findTask = new FindTask(params, getUrl(), credential);
        return findTask.find();


	}

	/**
	 * Same as the four-argument form with both spatial references null.
	 */
	public LocatorReverseGeocodeResult reverseGeocode(Point location,
	                                            double distance) {

		return reverseGeocode(location, distance, null, null);

	}

	public LocatorReverseGeocodeResult reverseGeocode(Point location,
	                                            double distance, SpatialReference locationSR,
	                                            SpatialReference geocodeSR) {

		ReverseGeocodeParameters params = generateReverseGeocodeParams(
				location, distance, locationSR, geocodeSR);
		// A new task is made for each call. Calls share only the URL and credentials.
		ReverseGeocodeTask reverseGeocodeTask = new ReverseGeocodeTask(params, url, credential);
		return reverseGeocodeTask
				.reverseGeocode();
	}

	/**
	 * Copies the arguments into the parameter fields unchanged. No value is checked, so a distance
	 * of 0 is passed on as 0.
	 */
	private ReverseGeocodeParameters generateReverseGeocodeParams(
			Point location, double distance, SpatialReference locationSR,
			SpatialReference geocodeSR) {
		ReverseGeocodeParameters params = new ReverseGeocodeParameters();
		params.location = location;
		params.distance = distance;
		params.locationSpatialReference = locationSR;
		params.outSpatialReference = geocodeSR;
		return params;
	}

	/**
	 * The address map is used directly, not copied.
	 */
	private FindParameters createGeocodeParams(Map addressFields,
			List requestedFields, SpatialReference spatialRef) {

		FindParameters params = new FindParameters();
		params.parameters = addressFields;
		params.outFields = requestedFields;
		params.outSpatialReference = spatialRef;
		return params;
	}

}
