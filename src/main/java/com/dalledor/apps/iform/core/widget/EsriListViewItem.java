/*
 * Fills the detail text of a list row with an Esri feature's object ID, global ID, latitude and
 * longitude, each shown behind a bold localized label. It runs the parent text row's binding first
 * and then replaces that row's detail text.
 */
package com.dalledor.apps.iform.core.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.location.Location;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.AttributeSet;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCElement;
import com.dalledor.apps.iform.core.data.ZCEsri;

public class EsriListViewItem extends TextListViewItem {
						
	public EsriListViewItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setElementAndDataObject(ZCElement element, Object dataObject) {
		super.setElementAndDataObject(element, dataObject);
		// Each field defaults to an empty string, so the labels still appear when the data is null
		// or not a ZCEsri.
		String lat = "";
		String longitude = "";
		String objectID = "";
		String globalID = "";
		if (dataObject != null && dataObject instanceof ZCEsri) {
			ZCEsri esriData = (ZCEsri) dataObject;
            Location loc = esriData.getLocation();
			if (loc != null) {
                // Double.toString prints the full value, so 0.0001 shows as 1.0E-4.
                lat = Double.toString(loc.getLatitude());
                longitude = Double.toString(loc.getLongitude());
            }
			objectID = esriData.getObjectId() != null ? esriData.getObjectId() : "";
			globalID = esriData.getGlobalId() != null ? esriData.getGlobalId() : "";
		}

		SpannableString ss = new SpannableString(mContext.getResources().getString(R.string.esri_feature_id) + ": ");
		// The span covers only the label and its colon, so the value appended after it stays in
		// normal weight.
		ss.setSpan(new StyleSpan(Typeface.BOLD), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// setText rather than append clears the detail text set by the parent binding before the
		// four lines are added.
		_details.setText(ss);		
		_details.append(objectID + "\n");
		
		ss = new SpannableString(mContext.getResources().getString(R.string.esri_global_id) + ": ");
		ss.setSpan(new StyleSpan(Typeface.BOLD), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		_details.append(ss);		
		_details.append(globalID + "\n");
		
		ss = new SpannableString(mContext.getResources().getString(R.string.location_latitude) + ": ");
		ss.setSpan(new StyleSpan(Typeface.BOLD), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		_details.append(ss);		
		_details.append(lat + "\n");
		
		ss = new SpannableString(mContext.getResources().getString(R.string.location_longitude) + ": ");
		ss.setSpan(new StyleSpan(Typeface.BOLD), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		_details.append(ss);		
		// The longitude line ends the text with no trailing newline.
		_details.append(longitude);		
	}
		
}
