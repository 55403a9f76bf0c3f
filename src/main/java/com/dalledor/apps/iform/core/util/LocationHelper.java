/*
 * Keeps one shared device location and mirrors each new fix into the formula engine as properties
 * of iformbuilder.location. getInstance creates the singleton and first evaluates a script that
 * creates that object, so later assignments have a target. locate obtains the LocationManager,
 * seeds the location from the network provider's last known fix, and subscribes one listener to
 * the best fine-accuracy provider and another to the best coarse provider when it differs. Both
 * listeners overwrite the stored location, and the first fine fix unsubscribes the coarse
 * listener. stopUpdatingLocation unsubscribes both so that locate can start again.
 */
package com.dalledor.apps.iform.core.util;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.dalledor.apps.iform.core.data.ZCFormula;
import com.dalledor.apps.iform.core.data.ZCFormulaException;

import java.util.Locale;

public class LocationHelper {
	private static LocationHelper _instance = null;
	/**
	 * Set by locate and cleared by stopUpdatingLocation, so repeated locate calls do not subscribe
	 * the listeners again.
	 */
	private boolean _updating;
	private LocationListener _fineListener;
	LocationListener _coarseListener;
	LocationManager _locationManager;
	/**
	 * Latest fix, written by locate and by both listeners.
	 */
	Location _location;

	public static synchronized LocationHelper getInstance() {
		if (_instance == null) {
			_instance = new LocationHelper();
			try {
				// A failure to create the script object is ignored.
				ZCFormula.eval("iformbuilder.location = new Object();");
			} catch (ZCFormulaException e) {
			}
		}
		return _instance;
	}

	public LocationHelper() {
		_updating = false;
		createLocationListeners();
	}

	/**
	 * Throws until locate has set the manager. With no fix yet, it falls back to the network
	 * provider's last known location, which can still be null.
	 */
	public Location getLocation() throws LocationHelperException {
		if ( _locationManager == null) {
			throw new LocationHelperException("LocationHelper.locate must be called to initialize location.");
		}
		if (_location == null) {
			_location = _locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		return _location;
	}

	public void stopUpdatingLocation() {
		_locationManager.removeUpdates(_coarseListener);
		_locationManager.removeUpdates(_fineListener);
		// Clearing the flag lets the next locate seed and subscribe again.
		_updating = false;
	}

	public void locate( Context context ) {
		if (_locationManager == null) {
			assert(context != null);
		    _locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		}
		if(!_updating){
			_updating = true;
			// Seeding right away gives getLocation a value before any listener callback arrives.
			_location = _locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			criteria.setAltitudeRequired(true);
			criteria.setBearingRequired(true);
			// Now get provider based on fine criteria
			String fineLocationProvider = _locationManager.getBestProvider(criteria, true);

			// getBestProvider with enabledOnly true returns null when no enabled provider matches,
			// so no fine subscription is made then.
			if ( fineLocationProvider != null ) {
				// Updates come at most every 2000 ms and only after moving at least 50 m.
				_locationManager.requestLocationUpdates(fineLocationProvider, 2000, 50, _fineListener);
			}
		

			// for coarse data, lets get coarse location from anyone
			Criteria coarseCriteria = new Criteria();
			coarseCriteria.setAccuracy(Criteria.ACCURACY_COARSE);
			String coarseLocationProvider = _locationManager.getBestProvider(coarseCriteria, true);

			// When the best coarse provider is the same as the fine one, it is not subscribed a
			// second time.
			if (coarseLocationProvider != null && !coarseLocationProvider.equals(fineLocationProvider)) {
				// Coarse updates need a 1000 m move, so they are far sparser than fine ones.
				_locationManager.requestLocationUpdates(coarseLocationProvider, 2000, 1000, _coarseListener);
			}
		}

	}

	private void createLocationListeners() {
		_coarseListener = new LocationListener(){
			@Override
			public void onLocationChanged(Location location) {
				LocationHelper.this._location = location;

				try {
					String evalStr = "";
					// Locale.US keeps a dot as the decimal separator, so a latitude of 48.5
					// becomes 48.500000 in the script; %f always writes six decimals.
					evalStr += String.format(Locale.US, "iformbuilder.location.locationStr = \"%s\"; ", LocationHelper.this._location.toString());
					evalStr += String.format(Locale.US, "iformbuilder.location.speed = %f; ", LocationHelper.this._location.getSpeed() );
					evalStr += String.format(Locale.US, "iformbuilder.location.latitude = %f; ", LocationHelper.this._location.getLatitude());
					evalStr += String.format(Locale.US, "iformbuilder.location.longitude = %f; ", LocationHelper.this._location.getLongitude());
					evalStr += String.format(Locale.US, "iformbuilder.location.altitude = %f; ", LocationHelper.this._location.getAltitude());
					evalStr += String.format(Locale.US, "iformbuilder.location.accuracy = %f; ", LocationHelper.this._location.getAccuracy() );
					// %d prints the fix time as a whole number of milliseconds.
					evalStr += String.format(Locale.US, "iformbuilder.location.time = %d; ", LocationHelper.this._location.getTime() );
					ZCFormula.eval(evalStr);
				} catch (ZCFormulaException e) {
				}
			}
			@Override
			public void onProviderDisabled(String provider) {}

			@Override
			public void onProviderEnabled(String provider) {}

			@Override
			public void onStatusChanged(String provider, int status,
					Bundle extras) {}
		};
		_fineListener = new LocationListener(){
			@Override
			public void onLocationChanged(Location location) {
				LocationHelper.this._location = location;
				// After the first fine fix, coarse fixes stop, so less accurate readings no longer
				// overwrite the stored location.
				_locationManager.removeUpdates(_coarseListener);

				try {
					String evalStr = "";
					evalStr += String.format(Locale.US, "iformbuilder.location.locationStr = \"%s\"; ", LocationHelper.this._location.toString());
					evalStr += String.format(Locale.US, "iformbuilder.location.speed = %f; ", LocationHelper.this._location.getSpeed() );
					evalStr += String.format(Locale.US, "iformbuilder.location.latitude = %f; ", LocationHelper.this._location.getLatitude());
					evalStr += String.format(Locale.US, "iformbuilder.location.longitude = %f; ", LocationHelper.this._location.getLongitude());
					evalStr += String.format(Locale.US, "iformbuilder.location.altitude = %f; ",LocationHelper.this._location.getAltitude());
					evalStr += String.format(Locale.US, "iformbuilder.location.accuracy = %f; ", LocationHelper.this._location.getAccuracy() );
					evalStr += String.format(Locale.US, "iformbuilder.location.time = %d; ",LocationHelper.this._location.getTime() );
					ZCFormula.eval(evalStr);
				} catch (ZCFormulaException e) {				}
			}

			@Override
			public void onProviderDisabled(String provider) {
				
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onStatusChanged(String provider, int status,
					Bundle extras) { }
		};
		
		
	}
}
