package com.esri.core.tasks.ags.geocode;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.EsriServiceException;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * <p>
 * This class provides output information obtained from a batch geocode
 * operation.
 */
@Deprecated
public class BatchGeocodeResult {
	private SpatialReference _spatialReference;
	private List _locations;

	/**
	 * Locations start as an empty list, so getLocations never returns null.
	 */
	public BatchGeocodeResult() {
		_locations = new ArrayList();
	}

	void setSpatialReference(SpatialReference spatialReference) {
		_spatialReference = spatialReference;
	}

	/**
	 * Returns the spatial reference to use with the spatial and
	 * geometry information in the geocode result.
	 */
	public SpatialReference getSpatialReference() {
		return _spatialReference;
	}

	/**
	 * Use this method to retrieve a list of addresses translated to a geographic
	 * location. Each member of the list contains geocoding information for an
	 * address.
	 * 
	 * For more details of geocode result information, look into
	 * {@link LocatorGeocodeResult} documentation.
	 * 
	 * @return A list containing address information returned for each input
	 *         address.
	 * 
	 * @see com.esri.core.tasks.ags.geocode.LocatorGeocodeResult
	 */
	public List getLocations() {
		// Returns the internal list itself, so changes made by the caller alter this result.
		return _locations;
	}

	/**
	 * The parser must be at the start of an object, or EsriServiceException is thrown. Unknown
	 * members are skipped.
	 */
	public static BatchGeocodeResult fromJson(JsonParser jsonParser)
			throws Exception {
		if (!JsonUtil.isObjectStart(jsonParser)) {
			throw new EsriServiceException("This response cannot be parsed.");
		}
		BatchGeocodeResult result = new BatchGeocodeResult();

		while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
			String currentName = jsonParser.getCurrentName();
			jsonParser.nextToken();
			if ("spatialReference".equals(currentName)) {
				SpatialReference spatialReference = SpatialReference
						.fromJson(jsonParser);
				// A null spatial reference leaves the previous value in place.
				if (spatialReference != null) {
					result.setSpatialReference(spatialReference);
				}
			} else if ("locations".equals(currentName)) {
				// Each token after the opening bracket is the start of a location. Null results
				// are dropped, so the list can be shorter than the input array.
				while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
					LocatorGeocodeResult geocodeResult = LocatorGeocodeResult
							.fromJson(jsonParser);
					if (geocodeResult != null) {
						result._locations.add(geocodeResult);
					}
				}
			} else {
				jsonParser.skipChildren();
			}
		}

		return result;
	}
}
