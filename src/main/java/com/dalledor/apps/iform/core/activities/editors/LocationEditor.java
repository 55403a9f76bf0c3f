package com.dalledor.apps.iform.core.activities.editors;

import android.location.Location;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.TextView;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.util.LocationHelper;
import com.dalledor.apps.iform.core.util.LocationHelperException;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * A location editor allowing a user to populate a location.
 *
 */
public class LocationEditor extends EditorBase {

    // Text views used to display the location information.
    private TextView mLocationLatTxt;
    private TextView mLocationLongTxt;
    private TextView mLocationAltTxt;
    private TextView mLocationSpdTxt;
    private TextView mLocationAccTxt;
    private TextView mLocationProvTxt;
    private TextView mLocationTimeTxt;

    private TextView _editDescription;  // Element description text

    /**
     * Get the resource ID of the layout to assign to the editor view.
     *
     * @return
     *    Returns the resource ID of a layout.
     */
    protected int getLayoutResourceId() {
        return R.layout.editor_location;
    }

    /**
     * Called when the layout is inflated to allow the subclasses to add any action
     * handlers to the controls.
     *
     * @param vsLayout
     * 		- The ViewStub into which the view was inflated.
     * @param view
     *      - Root view.
     */
    protected void onLayoutInflated(ViewStub vsLayout, View view) {
        mLocationLatTxt = (TextView) findViewById(R.id.locationLatTxt);
        assert mLocationLatTxt != null;

        mLocationLongTxt = (TextView) findViewById(R.id.locationLongTxt);
        assert mLocationLongTxt != null;

        mLocationAltTxt = (TextView) findViewById(R.id.locationAltTxt);
        assert mLocationAltTxt != null;

        mLocationSpdTxt = (TextView) findViewById(R.id.locationSpdTxt);
        assert mLocationSpdTxt != null;

        mLocationAccTxt = (TextView) findViewById(R.id.locationAccTxt);
        assert mLocationAccTxt != null;

        mLocationProvTxt = (TextView) findViewById(R.id.locationProvTxt);
        assert mLocationProvTxt != null;

        mLocationTimeTxt = (TextView) findViewById(R.id.locationTimeTxt);
        assert mLocationTimeTxt != null;

        _editDescription = (TextView) findViewById(R.id.element_description);
        assert _editDescription != null;

        if (elementDescription != null) {
            _editDescription.setText(elementDescription);
        }

        // With no saved answer the fields are filled from the device's current location; otherwise
        // the saved string is parsed back so the stored values are shown instead of the current
        // position.
        if (_dataObject == null) {
            updateLocation();
        } else {
            updateLocationFromDataObject();
        }

        Button refreshButton = (Button) findViewById(R.id.locationRefreshButton);

        // Refresh always re-reads the device location, overwriting fields that were loaded from a
        // saved answer.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateLocation();
            }
        });
    }

    /**
     * Save the specified question based on the user entered response.
     */
    @Override
    protected void saveToDataObject() {

        // Build custom data string
        String customData = "";

        // Parse each set of strings
        String  strLocationValue = "Latitude:" + mLocationLatTxt.getText().toString();
        // Entries are joined by ",\n", with no separator after the last one.
        // updateLocationFromDataObject splits on exactly this string, so the two must change
        // together.
        customData += strLocationValue + ",\n";
        strLocationValue = "Longitude:" + mLocationLongTxt.getText().toString();
        customData += strLocationValue + ",\n";
        strLocationValue = "Altitude:" + mLocationAltTxt.getText().toString();
        customData += strLocationValue + ",\n";
        strLocationValue = "Speed:" + mLocationSpdTxt.getText().toString();
        customData += strLocationValue + ",\n";
        strLocationValue = "Accuracy:" + mLocationAccTxt.getText().toString();
        customData += strLocationValue + ",\n";
        strLocationValue = "Provider:" + mLocationProvTxt.getText().toString();
        customData += strLocationValue + ",\n";
        strLocationValue = "Time:" + mLocationTimeTxt.getText().toString();
        // The Time value holds colons of its own, which is why the reader splits each entry only
        // at its first separator.
        customData += strLocationValue;

        // Save data object
        _dataObject = customData;
    }

    /**
     * Update the location information.
     */
     final void updateLocation() {
        try {
            Location location = LocationHelper.getInstance().getLocation();
            // A null location leaves every field as it was, and location updates are not
            // restarted.
            if (location != null) {
                // Locale.US keeps "." as the decimal mark whatever the device locale is, so the
                // saved text does not vary by device. %f always gives six decimals, e.g.
                // 40.7127759 becomes "40.712776".
                mLocationLatTxt.setText(String.format(Locale.US,"%f", location.getLatitude()));
                mLocationLongTxt.setText(String.format(Locale.US,"%f", location.getLongitude()));
                mLocationAltTxt.setText(String.format(Locale.US,"%f", location.getAltitude()));
                mLocationSpdTxt.setText(String.format(Locale.US,"%f", location.getSpeed()));
                mLocationAccTxt.setText(String.format(Locale.US,"%f", location.getAccuracy()));
                mLocationProvTxt.setText(location.getProvider());
                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a z", Locale.US);
                // getTime() is milliseconds since the epoch; SimpleDateFormat.format accepts the
                // boxed Long as a Number.
                mLocationTimeTxt.setText(sdf.format(location.getTime()));

                // TODO:  Should updates always stop / restart?
                LocationHelper.getInstance().stopUpdatingLocation();
                LocationHelper.getInstance().locate(this);
            }
        } catch (LocationHelperException e) {
            // Print stack trace and return
            e.printStackTrace();
            // On failure the fields keep their previous text.
            return;
        }
    }

    /**
     * Update the location from the data object.
     */
    private void updateLocationFromDataObject() {

        String location = (String) _dataObject;
        // This separator must match the one saveToDataObject writes.
        String[] vars = location.split(",\n");  // Split into individual elements
        for (int i = 0; i < vars.length; i++) {
            // Split only at the first separator so values containing colons (e.g. time) stay whole
            String[] parts = vars[i].split("[:=]", 2);
            // Entries with no ':' or '=' are skipped. Labels match case-insensitively and unknown
            // labels are ignored, so a field missing from the string keeps its current text.
            if (parts.length == 2) {
                String labelTag = parts[0];
                String labelResult = parts[1];
                if (labelTag.equalsIgnoreCase("Latitude")) {
                    mLocationLatTxt.setText(labelResult);
                } else if (labelTag.equalsIgnoreCase("Longitude")) {
                    mLocationLongTxt.setText(labelResult);
                } else if (labelTag.equalsIgnoreCase("Altitude")) {
                    mLocationAltTxt.setText(labelResult);
                } else if (labelTag.equalsIgnoreCase("Speed")) {
                    mLocationSpdTxt.setText(labelResult);
                } else if (labelTag.equalsIgnoreCase("Accuracy")) {
                    mLocationAccTxt.setText(labelResult);
                } else if (labelTag.equalsIgnoreCase("Provider")) {
                    mLocationProvTxt.setText(labelResult);
                } else if (labelTag.equalsIgnoreCase("Time")) {
                    mLocationTimeTxt.setText(labelResult);
                }
            }
        }
    }
}
