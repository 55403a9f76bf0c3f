/*
 * Checks that a MapView's LocationDisplayManager, on resume, keeps the location it shows rather
 * than a much older last-known GPS fix. The last-known location is set before start and replaced
 * while paused.
 */
package com.esri.android.map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GpsLocationLayerTest {

    /**
     * Fixes differ only in latitude and time; longitude and the 10 m accuracy are the same, so age
     * alone decides.
     */
    private static Location fix(double latitude, long time) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(2.35);
        fix.setAccuracy(10);
        fix.setTime(time);
        return fix;
    }

    /** On resume, a last-known fix ten minutes older than the shown one, as accurate, is not taken. */
    @Test
    public void aMuchOlderLastKnownFixOnResumeKeepsTheNewerLocation() {
        MapView map = new MapView(RuntimeEnvironment.getApplication(), null);
        map.setOnStatusChangedListener((source, status) -> { });
        shadowOf(Looper.getMainLooper()).idle();
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        long now = System.currentTimeMillis();
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(48.86, now));
        // start takes the current last-known fix at latitude 48.86.
        map.getLocationDisplayManager().start();
        map.getLocationDisplayManager().pause();
        // While paused the last-known fix becomes one 600000 ms, ten minutes, older at latitude
        // 51.5.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(51.5, now - 600000));
        map.getLocationDisplayManager().resume();
        // The newer 48.86 fix is still shown after resume.
        assertEquals(48.86, map.getLocationDisplayManager().getLocation().getLatitude(), 1e-9);
    }
}
