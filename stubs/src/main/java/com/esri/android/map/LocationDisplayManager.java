// Stand-in for ArcGIS Runtime's LocationDisplayManager (a renderer, not available): the device location of a map, through the in-repo LocationService.
package com.esri.android.map;

import android.location.Location;

public class LocationDisplayManager {

    private final LocationService service;

    LocationDisplayManager(MapView mapView) {
        service = new LocationService(mapView);
    }

    public boolean isStarted() {
        return service.isStarted();
    }

    public void start() {
        service.start();
    }

    public void stop() {
        service.stop();
    }

    public void pause() {
        service.pause();
    }

    public void resume() {
        service.resume();
    }

    public void setAccuracyCircleOn(boolean on) {
        service.setAccuracyCircleOn(on);
    }

    /** The last accepted device fix; null before the first. */
    public Location getLocation() {
        return service.getLocation();
    }

    void shutdown() {
        service.shutdown();
    }
}
