/*
 * Receives LocationManager callbacks for GpsLocationLayer. Each new fix is stored through
 * updateLocation and drawn through refreshDisplay. Provider-enabled and provider-available events
 * request updates again from the matching provider through requestProvider. Provider events are
 * also forwarded to the layer's userListener when one is set.
 */
package com.esri.android.map;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

class LocationUpdateListener implements LocationListener {

  final GpsLocationLayer layer;

  LocationUpdateListener(GpsLocationLayer gpsLocationLayer) {
    this.layer = gpsLocationLayer;
  }

  @Override
  public void onLocationChanged(Location location) {
    try {
      boolean locationChanged = false;
      // The first fix forces a redraw because there is no earlier location to compare it with.
      boolean redraw = layer.lastLocation == null;
      float current = layer.bearing;
      if (layer.lastLocation != null) {
        float distance = layer.lastLocation.distanceTo(location);
        locationChanged = distance > 0;
        // Bearing here is the direction of travel between consecutive fixes, not a sensor reading,
        // and it must be computed before updateLocation replaces lastLocation.
        if (layer.bearingEnabled) {
          layer.bearing = layer.lastLocation.bearingTo(location);
        }
      }
      layer.updateLocation(location);
      layer.refreshDisplay(locationChanged, redraw);

      // Redraw the marker only if bearing updated.
      if (layer.bearing != 0 && layer.bearing != current) {
        layer.updateGraphic(layer.locationGraphicId, layer.getSymbol());
      }

    } catch (NullPointerException e) {
      // Tolerated only while the map view is being recycled.
      if (layer.mapView != null && !layer.mapView.isRecycled()) {
        throw e;
      }
    }
  }

  @Override
  public void onProviderDisabled(String provider) {
    if (layer.userListener != null) {
      layer.userListener.onProviderDisabled(provider);
    }
  }

  @Override
  public void onProviderEnabled(String provider) {
    // Any provider name other than GPS, compared case-insensitively, is treated as the network
    // source.
    int source = LocationManager.GPS_PROVIDER.equalsIgnoreCase(provider) ? GpsLocationLayer.GPS_SOURCE
        : GpsLocationLayer.NETWORK_SOURCE;
    layer.requestProvider(source);
    if (layer.userListener != null) {
      layer.userListener.onProviderEnabled(provider);
    }
  }

  @Override
  public void onStatusChanged(String provider, int status, Bundle extras) {
    if (status == LocationProvider.AVAILABLE) {
      int source = LocationManager.GPS_PROVIDER.equalsIgnoreCase(provider) ? GpsLocationLayer.GPS_SOURCE
          : GpsLocationLayer.NETWORK_SOURCE;
      layer.requestProvider(source);
    }
    if (layer.userListener != null) {
      layer.userListener.onStatusChanged(provider, status, extras);
    }
  }

};
