package com.esri.core.internal.kml;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskParameters;

import java.util.HashMap;
import java.util.Map;

/**
 * Request parameters for the KML utility service; null or empty values are left out of the
 * request.
 */
public class KmlTaskParams extends TaskParameters {
	private static final long serialVersionUID = 1L;
	private String url = null;
	private String[] folders = null;
	private SpatialReference spatialReference;

	/**
	 * Creates a new KmlTaskParams instance. Extends {@link TaskParameters}
	 * 
	 * @param url
	 *            KML file's URL
	 * @param folders
	 *            folders to request
	 * @param spatialReference
	 *            output spatial reference
	 */
	public KmlTaskParams(String url, String[] folders,
			SpatialReference spatialReference) {
		this.url = url;
		this.folders = folders;
		this.spatialReference = spatialReference;
	}

	/**
	 * Generates the request map parameters to use for constructing the job task
	 * 
	 * @return Map key,value pair for the belonging params to be used in the
	 *         query
	 */
	@Override
	public Map generateRequestParams() {
		HashMap<String, String> map = new HashMap<String, String>();
		if (url != null && url.length() > 0) {
			map.put("url", url);
		}
		if (folders != null && folders.length > 0) {
			// Folder names are sent as one comma-separated value, e.g. {"a","b"} becomes "a,b".
			map.put("folder", com.esri.core.internal.util.StringUtil.join(folders,
					","));
		}

		if (spatialReference != null) {
			// A non-negative wkid takes precedence over the text form, e.g. ID 4326 gives
			// {"wkid":4326}.
			if (spatialReference.getID() >= 0) {
				map.put(
						"outSR",
						"{\"wkid\":"
								+ spatialReference.getID() + "}");
			} else if (spatialReference.getText() != null) {
				// The text is placed after "wkt": exactly as getText returns it.
				map.put(
						"outSR",
						"{\"wkt\":" + spatialReference.getText()
								+ "}");
			}
		}

		// Without a usable ID or text, no "outSR" is sent.
		return map;
	}

	/**
	 * Returns true, if the KML URL is neither null nor empty. Otherwise it
	 * returns false.
	 * 
	 * @return true, if the KML URL is neither null nor empty. Otherwise it
	 *         returns false.
	 */
	@Override
	public boolean validate() {
		boolean isValid;
		// An empty string counts as missing, the same as null.
		if (this.url == null || this.url != null && this.url.length() <= 0) {
			isValid = false;
		} else {
			isValid = true;
		}
		return isValid;
	}

}
