/*
 * Holds a map point as an optional Location plus an object ID and a global ID. It turns these to
 * and from a JSON string in which latitude and longitude are stored as text. Instances sort by
 * object ID, with a null ID ordered first.
 */
package com.dalledor.apps.iform.core.data;

import android.location.Location;

import com.dalledor.apps.iform.core.util.ZLog;

import org.json.JSONException;
import org.json.JSONObject;

public class ZCEsri implements Comparable {

	private Location mLocation = null;
	private String   mObjectId = null;
	private String   mGlobalId = null;
	
	public ZCEsri(Location loc) {
		mLocation = loc;
	}
	
	/**
	 * A null or empty string leaves all fields null. A parse error is logged and leaves whichever
	 * fields were already set.
	 */
	public ZCEsri(String jdata) {
		if (jdata == null || jdata.isEmpty()) {
			return;
		}
		
		try {
			JSONObject jobj = new JSONObject(jdata);
			
			String jlat = jobj.getString("latitude");
			String jlon = jobj.getString("longitude");
			if (jlat != null && jlon != null) {
				// The Location is built with an empty provider name, since only its coordinates
				// are used.
				mLocation = new Location("");
				mLocation.setLatitude(Double.parseDouble(jlat));
				mLocation.setLongitude(Double.parseDouble(jlon));
			}
			
			String objectId = jobj.getString("objectId");
			if (objectId != null)
				mObjectId = objectId;
			
			String globalId = jobj.getString("globalId");
			if (globalId != null)
				mGlobalId = globalId;
			
		} catch (JSONException e) {
			ZLog.d("ZCEsri",  "Could not parse ZCEsri JSON: " + e.getMessage());
		}
		
	}
	
	//	convert the class into an JSON string
	@Override
	public String toString() {
		// Stays "" only if building the JSON fails.
		String result = "";
		
		try {
			JSONObject jobj = new JSONObject();

			if (mLocation != null) { 
				jobj.put("latitude", Double.toString(mLocation.getLatitude()));
				jobj.put("longitude", Double.toString(mLocation.getLongitude()));
			}
			
			if (mObjectId != null)
				jobj.put("objectId", mObjectId);

			if (mGlobalId != null)
				jobj.put("globalId", mGlobalId);
			
			// just turn it into a string
			result =  jobj.toString();
			
		} catch (JSONException e) {
			ZLog.d("ZCEsri",  "Could not form ZCEsri JSON: " + e.getMessage());
		}

		return result;
	}

	/**
	 * Two null object IDs compare equal; otherwise this is string order of the IDs.
	 */
	public int compareTo(ZCEsri o) {
		String theirId = o.getObjectId();
		
		if (mObjectId == null && theirId != null) {
			return -1;
		} else if (mObjectId != null && theirId == null) {
			return 1;
		} else if (mObjectId == null && theirId == null) {
			return 0;
		}
		
		return mObjectId.compareTo(theirId);
	}

	/**
	 * Casts to ZCEsri, so passing any other type throws ClassCastException.
	 */
	@Override
	public int compareTo(Object another) {
		return compareTo((ZCEsri)another);
	}

	public Location getLocation() {
		return mLocation;
	}

	public void setLocation(Location loc) {
		mLocation = loc;
	}

	public String getObjectId() {
		return mObjectId;
	}

	public String getGlobalId() {
		return mGlobalId;
	}

}
