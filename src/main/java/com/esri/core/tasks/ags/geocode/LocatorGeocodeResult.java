/*
 * Holds one geocoding candidate and builds it from a JSON object whose layout can vary. fromJson
 * takes the address from "address" or "name". It takes the point from a top-level "location" or
 * from the "geometry" inside a nested "feature", and attributes from the top level or from inside
 * "feature". The score can arrive as a number or as a "score" attribute string. Equality and
 * hashing use address, attributes, location and score but ignore extent and spatial reference, and
 * toString prints the location coordinates and the spatial reference id and text.
 */
package com.esri.core.tasks.ags.geocode;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.Point;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.EsriServiceException;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

@Deprecated
public class LocatorGeocodeResult extends LocatorResult {
	private String address;
	private Envelope extent;
	private int score;
	/**
	 * fromJson stores every value as its JSON text, so the number 87 is held as the string "87".
	 */
	HashMap attributes;

	public LocatorGeocodeResult() {
		attributes = new HashMap();
	}

	public String getAddress() {
		return address;
	}

	public int getScore() {
		return score;
	}

	public Envelope getExtent() {
		return extent;
	}

	public Map getAttributes() {
		return attributes;
	}

	/**
	 * extent is left out here and in equals alike, so two results that differ only in extent are
	 * equal and hash the same.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((address == null) ? 0 : address.hashCode());
		result = prime * result
				+ ((attributes == null) ? 0 : attributes.hashCode());
		result = prime * result
				+ ((location == null) ? 0 : location.hashCode());
		result = prime * result + score;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		LocatorGeocodeResult other = (LocatorGeocodeResult) obj;
		if (address == null) {
			if (other.address != null)
				return false;
		} else if (!address.equals(other.address))
			return false;
		if (attributes == null) {
			if (other.attributes != null)
				return false;
		} else if (!attributes.equals(other.attributes))
			return false;
		if (location == null) {
			if (other.location != null)
				return false;
		} else if (!location.equals(other.location))
			return false;
		if (score != other.score)
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("GeocodeResult [address=");
		builder.append(address);
		builder.append(", location=[");
		// A null location prints as empty brackets.
		if (location != null) {
			builder.append(location.getX() + ", " + location.getY());
		}
		builder.append("], score=");
		builder.append(score);
		builder.append(", attributes=");
		builder.append(attributes);

		builder.append(", spatialReference=");
		builder.append("[");
		if (spatialreference != null) {
			builder.append(spatialreference.getID());
			builder.append(",");
			builder.append(spatialreference.getText());
		}
		// end spatial reference

		builder.append("]");

		// Closes the outer bracket opened by "GeocodeResult [", after the previous append closed
		// the spatial reference bracket.
		builder.append("]");
		return builder.toString();
	}

	public static LocatorGeocodeResult fromJson(JsonParser jsonParser)
			throws java.io.IOException {
		// Unlike FeatureResultParser.parse, a missing object start throws here instead of
		// returning null.
		if (!JsonUtil.isObjectStart(jsonParser)) {
			throw new EsriServiceException("This response cannot be parsed.");
		}
		LocatorGeocodeResult result = new LocatorGeocodeResult();

		while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
			String currentName = jsonParser.getCurrentName();
			jsonParser.nextToken();
			if ("address".equals(currentName)) {
				result.address = jsonParser.getText();
			} else if("name".equals(currentName)) {
                result.address = jsonParser.getText();
            } else if ("extent".equals(currentName)) {
				MapGeometry mapGeometry = JsonUtil
						.parseMapGeometry(jsonParser);
				if (mapGeometry != null) {
					// The geometry is cast to Envelope, so any other geometry type raises
					// ClassCastException.
					result.extent = (Envelope) mapGeometry.getGeometry();
				}
			} else if ("feature".equals(currentName)) {
				// Walks the nested feature's members: geometry sets location, and attributes fill
				// the shared map.
				while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
					currentName = jsonParser.getCurrentName();
					jsonParser.nextToken();
					if ("geometry".equals(currentName)) {
						MapGeometry geometry = GeometryEngine
								.jsonToGeometry(jsonParser);
						// A null parse leaves location null instead of throwing.
						result.location = geometry != null ? (Point) geometry
								.getGeometry() : null;
					} else if ("attributes".equals(currentName)) {
						while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
							currentName = jsonParser.getCurrentName();
							jsonParser.nextToken();
							result.attributes.put(currentName,
									jsonParser.getText());
						}
						// The cast holds because every attribute was stored as text just above. A
						// " 92 " string is trimmed to 92. "92.5" fails, the exception is
						// swallowed, and score keeps its earlier value: 0, unless a top-level
						// "score" already set it.
						String score = (String) result.attributes.get("score");
						if (score != null) {
							try {
								result.score = Integer.parseInt(score.trim());
							} catch (Exception e) {
							}
						}
					}
				}
			} else if ("location".equals(currentName)) {
				MapGeometry geometry = GeometryEngine
						.jsonToGeometry(jsonParser);
				result.location = geometry != null ? (Point) geometry
						.getGeometry() : null;
			} else if ("score".equals(currentName)) {
				// This number and a feature "score" attribute both write score, so whichever is
				// read last wins.
				result.score = jsonParser.getIntValue();
			} else if ("attributes".equals(currentName)) {
				// Top-level attributes go into the same map as feature attributes, so a later key
				// overwrites an earlier one.
				while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
					currentName = jsonParser.getCurrentName();
					jsonParser.nextToken();
					result.attributes.put(currentName, jsonParser.getText());
				}
			}else {
				// Any other member, including a nested object or array, is skipped whole.
				jsonParser.skipChildren();
			}
		}

		return result;
	}
}
