/*
 * Builds the request for a batch geocode call: the list of address maps is written as one JSON
 * string of records, each holding an OBJECTID and the address fields, and an optional output
 * spatial reference is added as its numeric ID. generateRequestParams is the entry point and
 * relies on addressesToJson for the JSON layout.
 */
package com.esri.core.internal.tasks.ags.geocode;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskParameters;
import com.esri.core.internal.util.JsonUtil;

import java.io.StringWriter;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;

public class BatchGeocodeParameters extends TaskParameters {
	private static final long serialVersionUID = 1L;

	/**
	 * Each element must be a Map with String keys and String values; other types fail with
	 * ClassCastException while the JSON is written.
	 */
	public List addresses;

	public SpatialReference outSpatialReference = null;

	@Override
	public Map generateRequestParams() {
		Map params = new LinkedHashMap();
		try {
			params.put("addresses", addressesToJson());
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
		if (outSpatialReference != null) {
			params.put("outSR", String.valueOf(outSpatialReference.getID()));
		}
		return params;
	}

	@Override
	public boolean validate() {
		return true;
	}

	private String addressesToJson() throws java.io.IOException {
		// With no list, the addresses entry is still put, with a null value.
		if (addresses == null)
			return null;
		StringWriter writer = new StringWriter();
		JsonGenerator jgen = JsonUtil.createGenerator(writer);

		jgen.writeStartObject();
		jgen.writeArrayFieldStart("records");
		// Counter for addresses without an id; it rises only when one is assigned.
		int i = 0;
		for (Iterator addressIterator = addresses.iterator(); addressIterator.hasNext();) {
			Map address = (Map) addressIterator.next();
			jgen.writeStartObject();
			jgen.writeFieldName("attributes");
			jgen.writeStartObject();
			jgen.writeFieldName("OBJECTID");
			// The caller's id key may be in any letter case, as the skip below takes it.
			String objectIdKey = "OBJECTID";
			for (Object key : address.keySet()) {
				if ("OBJECTID".equalsIgnoreCase((String) key)) {
					objectIdKey = (String) key;
				}
			}
			// Addresses without an OBJECTID get a running number
			if (!address.containsKey(objectIdKey)) {
				jgen.writeNumber(i);
				i++;
			} else {
				// A supplied id must parse as an int, so a value such as "7a" throws
				// NumberFormatException. Example: [{Street:"1 Main"}, {objectid:"7", Street:"2
				// Oak"}] gives records with attributes {OBJECTID:0, Street:"1 Main"} and
				// {OBJECTID:7, Street:"2 Oak"}.
				jgen.writeNumber(Integer.parseInt((String) address.get(objectIdKey)));
			}
			Iterator itr = address.keySet().iterator();
			while (itr.hasNext()) {
				String key = (String) itr.next();
				if (!"OBJECTID".equalsIgnoreCase(key)) {
					jgen.writeFieldName(key);
					jgen.writeString((String) address.get(key));
				}
			}
			jgen.writeEndObject();
			jgen.writeEndObject();
		}

		jgen.writeEndArray();
		jgen.writeEndObject();

		jgen.close();
		return writer.toString();
	}
}
