/*
 * Keeps an Android Location and a colon-separated text form of it in step. setLocation writes
 * eight fields from a Location, and setLocationStr parses that text back into a new Location. The
 * no-argument constructor leaves the Location null until a setter runs.
 */
package com.dalledor.apps.iform.core.data;

import android.location.Location;

import java.util.Locale;

public class ZCLocation {

	private Location		_location = null;
	private String 			_locationStr = "";
	
	public ZCLocation()
	{		
	}
	
	public ZCLocation(double lat, double lon)
	{
		Location tempLocation = new Location("");
		tempLocation.setLatitude(lat);
		tempLocation.setLongitude(lon);
		setLocation(tempLocation);
	}
	
	public ZCLocation(String str)
	{
		setLocationStr(str);
	}

	public Location getLocation() 
	{
		return _location;
	}

	public String getLocationStr() 
	{
		return _locationStr;
	}

	public void setLocationStr(String locationStr) 
	{
		// A fresh Location is made even for empty or unparsable text, so getLocation then returns
		// one with no fields set.
		this._location = new Location("");
		this._locationStr = locationStr;
		if (locationStr == null || locationStr.length() == 0)
			return;
		
		String []locValues = locationStr.split(":", 8);
		if (locValues.length == 8)
		{
			// Every field is parsed before any setter runs, so one bad field leaves the whole
			// Location unset.
			try
			{
				double lat = Double.parseDouble(locValues[0]);
				double lon = Double.parseDouble(locValues[1]);
				double alt = Double.parseDouble(locValues[2]);
				float accuracy = Float.parseFloat(locValues[3]);
				// Field 4 repeats the accuracy written by setLocation and is skipped.
				float speed = Float.parseFloat(locValues[5]);
				float bearing = Float.parseFloat(locValues[6]);
				// Time is written with %f, so it is read as a double and cast.
				long time = (long)Double.parseDouble(locValues[7]);
				this._location.setLatitude(lat);
				this._location.setLongitude(lon);
				this._location.setAltitude(alt);
				this._location.setAccuracy(accuracy);
				this._location.setSpeed(speed);
				this._location.setBearing(bearing);
				this._location.setTime(time);
			}
			catch (Exception e) {};
		}
	}	
	
	public void setLocation(Location locToStore)
	{
		if(locToStore != null)
		{
			_location = locToStore;
			double lat = locToStore.getLatitude();
			double lon = locToStore.getLongitude();
			double alt = locToStore.getAltitude();
			float accuracy = locToStore.getAccuracy();
			float speed = locToStore.getSpeed();
			float bearing = locToStore.getBearing();
			long time = locToStore.getTime();
			// Locale.US keeps '.' as the decimal mark, so Double.parseDouble in setLocationStr can
			// read every field back.
			_locationStr = String.format(Locale.US, "%f:%f:%f:%f:%f:%f:%f:%f", lat, lon, alt, accuracy, accuracy, speed, bearing, (double)time);
		}
	}

}
