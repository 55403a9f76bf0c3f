package com.esri.android.map;

import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.util.Log;
import android.widget.TextView;

import com.esri.core.geometry.Point;
import com.esri.core.symbol.Symbol;

/**
 * <p>
 * The LocationService class starts and stops location tracking. While running,
 * it receives location and bearing updates, can center the map on the current
 * location and displays a symbol at that location.
 * </p>
 * <p>
 * The default symbol used to display the location is a PictureMarkerSymbol.
 * You can configure via {@link #setSymbol} to use other symbols. It is also
 * possible to disable the display of the accuracy circle via {@link #setAccuracyCircleOn}.
 * </p>
 */
@Deprecated
public class LocationService {

  // Outline color of the accuracy circle when its size has been limited.
  static final int WARNING_COLOR = Color.RED;

  // Semi-transparent light blue fill of the accuracy circle.
  static final int ACCURACY_FILL_COLOR = Color.argb(88, 139, 195, 226);

  // Opaque light blue outline of the accuracy circle.
  static final int ACCURACY_OUTLINE_COLOR = Color.argb(255, 139, 195, 226);

  /**
   * All state lives in this layer, and every public method here delegates to it.
   */
  GpsLocationLayer layer;

  /**
   * The layer, its location manager and its sensors are created here at once, so the map view's
   * context must already be available.
   */
  LocationService(MapView mv) {
    layer = new GpsLocationLayer(this, mv);
  }

  /**
   * Starts listening to location and bearing changes.
   */
  public void start() {
    // Has no effect if tracking is already started, or if the map view is null or recycled.
    layer.startTracking();
  }

  /**
   * Pauses location and sensor updates while keeping the service started,
   * for example when a MapView is paused.
   *
   */
  public void pause() {
    // The started flag stays true so that resume can request the providers again. When the service
    // is not started, this has no effect.
    layer.pauseTracking();
  }

  /**
   * Resumes location updates. Used when {@link #pause()}
   * is called to temporarily sleep tracking.
   *
   */
  public void resume() {
    // Only acts while started. The network provider is requested again only if it is still
    // allowed.
    layer.resumeTracking();
  }

  /**
   * Stops listening to location and bearing changes.
   */
  public void stop() {
    // Clears the started flag and removes the location and sensor listeners. The layer is hidden
    // unless the map is recycled. The graphics stay, so a later start can reuse them.
    layer.stopTracking();
  }

  /**
   * Register a TextView as a debug view.
   * <p>Messages appended to the debug log are displayed in it.
   * </p>
   * @param textView The TextView to show the messages.
   */
  public void registerDebugView(TextView textView) {
    layer.setDebugView(textView);
  }

  /**
   * Gets a copy of the last android.location.Location object received.
   * @return Location object with current location information, or null.
   */
  public Location getLocation() {
    // The result is null before the first accepted fix.
    return layer.getLocation();
  }

  /**
   * Gets an com.esri.core.geometry.Point representation of the current location.
   *
   * @return The current location
   */
  public Point getPoint() {
    // Returned as held, without a copy. It is in the map's spatial reference, not always WGS84.
    return layer.getPoint();
  }

  /**
   * Gets the symbol used to represent location on the map.
   */
  public Symbol getSymbol() {
    // This is the grey waiting symbol from start until the first fix is displayed, and the active
    // symbol after that.
    return layer.getSymbol();
  }

  /**
  * Returns whether bearing is updated.
  * @return True if bearing updates are on.
  */
  public boolean isBearingOn() {
    return layer.bearingEnabled;
  }

  /**
   *
   * @return True if the location service has been started. In other words,
   * LocationService.start() has been called and is returned false after
   * LocationService.stop() has been called.
   */
  public boolean isStarted() {
    return layer.started;
  }

  /**
   * Returns whether this LocationService will automatically recenter
   * the map as the location changes.
   */
  public boolean isAutoPan() {
    return layer.autoPan;
  }

  /**
   * Returns a reference to the listener for location updates that was set with
   * {@link #setLocationListener}.
   */
  public LocationListener getLocationListener() {
    return layer.getLocationListener();
  }

  /**
   * Registers a LocationListener to be notified when the location has
   * changed.
   * @param listener The LocationListener to register.
   */
  public void setLocationListener(LocationListener listener) {
    // The listener is called after the layer has processed each location. Provider and status
    // callbacks are forwarded to it too.
    layer.setLocationListener(listener);
  }

  /**
   * Turns automatic panning on and off. If it is off, the map will not
   * recenter on the current location. When turned on while the service is
   * started and a location is known, an immediate recentering occurs.
   *
   * <p>Note that this does not turn off updates from being received
   * and that bearing continues to update.</p>
   * @param autoPan set to true to turn on autoPan.
   */
  public void setAutoPan(boolean autoPan) {
    // The layer recenters immediately only on an off-to-on change, while started, with a known
    // point.
    layer.setAutoPan(autoPan);
  }

  /**
   * Turns bearing updates on or off.
   * @param useBearing If true, the device sensors are used to update the bearing.
   */
  public void setBearing(boolean useBearing) {
    // Turning bearing on registers the sensors even when the service is not started. Turning it
    // off resets the bearing to 0 and redraws the marker.
    layer.setBearingOn(useBearing);
  }

  /**
   * Sets the symbol to display at the location.
   * @param symbol The symbol to use.
   */
  public void setSymbol(Symbol symbol) {
    // Only the active symbol is replaced. While waiting for a fix, the grey symbol stays on
    // screen.
    layer.setSymbol(symbol);
  }

  /**
   * Checks if there is graphic (symbol) near the specific screen location.
   *
   * @param x for the screen location
   * @param y for the screen location
   * @param tolerance tolerance in screen points.
   *
   * @return true if there is graphic near the point
   */
  public boolean isSymbolFound(float x, float y, int tolerance) {
    // Any graphic of the layer counts, the accuracy circle included. This is always false before a
    // point is known.
    return layer.isGraphicAt(x, y, tolerance);
  }

  /**
   * True if the network location provider may be used.
   * This may be less accurate than using the GPS.
   * Default is true.
   * @return True if using network location is allowed.
   */
  public boolean isAllowNetworkLocation() {
    return layer.allowNetworkLocation;
  }

  /**
   * Allow the use of the network location provider. In order for this
   * setting to work, LocationService.start() must be called after this method.
   * @param allowNetworkLocation Set true to allow.
   */
  public void setAllowNetworkLocation(boolean allowNetworkLocation) {
    // The flag is read only when providers are requested, in start and resume.
    layer.setAllowNetworkLocation(allowNetworkLocation);
  }

  /**
   * Checks if the accuracy circle is on or off.
   *
   * @return  true if the accuracy circle is on, otherwise returns false.
   */
  public boolean isAccuracyCircleOn() {
    return layer.isAccuracyCircleOn();
  }

  /**
   * Enable or Disable accuracy circle.
   * <p>By default, this is true.</p>
   *
   * @param enabled Set true if you want to show the accuracy circle, otherwise set false.
   */
  public void setAccuracyCircleOn(boolean enabled) {
    // While the first fix is pending, visibility is left unchanged. The flag applies at the next
    // update.
    layer.setAccuracyCircleOn(enabled);
  }

  /**
   * Limits the radius of the accuracy circle to the specified value in meters.
   * Larger accuracy values are clamped to this value and the circle outline is
   * drawn in red. A value of zero or less turns the limit off.
   *
   *<p>
   * This only takes effect while the accuracy circle is on.
   * </p>
   *
   * @param value the maximum radius in meters.
   *
   * @see #getMaxAccuracyCircleSize
   */
  public void setMaxAccuracyCircleSize(int value) {
    // The value is not validated. It is read at the next accuracy circle update.
    layer.setAccuracyCircleMaxSize(value);
  }

  /**
   * Gets the limit in meters for the radius of the accuracy circle.
   *
   * @return Maximum radius in meters.
   * @see #setMaxAccuracyCircleSize
   */
  public int getMaxAccuracyCircleSize() {
    return layer.getAccuracyCircleMaxSize();
  }

  /**
   * Get the opacity of the location layer.
   * @return The opacity value.
   */
  public float getOpacity() {
    return layer.getOpacity();
  }

  /**
   * Set opacity on the location layer.
   * @param opacity The opacity value.
   */
  public void setOpacity(float opacity) {
    layer.setOpacity(opacity);
  }

  /**
   * Exceptions from recycling are logged, not thrown.
   */
  void shutdown() {
    if (layer != null) {
      try {
        layer.recycle();
      } catch (Exception e) {
        Log.e("ArcGIS", "Can not shutdown GPS", e);
      }
    }
  }
}
