package com.esri.android.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.TextView;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.geometry.Unit;
import com.esri.core.geometry.Unit.UnitType;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.MarkerSymbol;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.esri.core.symbol.SimpleFillSymbol;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.symbol.Symbol;
import com.esri.core.symbol.TextSymbol;

/**
 * Graphics layer holding the location marker and the accuracy circle. It also reads the
 * accelerometer and magnetometer to derive a heading.
 */
class GpsLocationLayer extends GraphicsLayer implements SensorEventListener {

  static final int GPS_SOURCE = 0;
  static final int NETWORK_SOURCE = 1;
  private static final String FILTER_TAG = "GpsFiltering";

  private static final int DEFAULT_SOURCE = 0;
  private static final double MPS_TO_MPH = 2.23694;
  private static final double MPH_TO_MPS = 0.44704;

  private static final float MIN_ACCURACY_METERS = 1;

  private static final float ACCURACY_CHANGE_THRESHOLD = 20;

  private static final float MAX_FIX_AGE_MS = 120000; // 2 min

  // 5 m/s, in mph
  private static final double SPEED_THRESHOLD = 5 * MPS_TO_MPH;

  // Symbol shown once a fix has been received.
  Symbol activeSymbol;

  private int minTime = 100;
  private int minDistance = 0;
  float bearing = 0;
  private LocationManager locationManager = null;
  private SensorManager sensorManager = null;
  boolean bearingEnabled = false;
  boolean recenterPending = false;
  boolean started = false;
  boolean autoPan = true;
  Geometry geometry = null;
  LocationListener userListener = null;
  MapView mapView;
  StringBuilder debugText = new StringBuilder();
  TextView debugView;
  Point currentPoint;
  Location lastLocation;


  private Sensor accelerometer;
  private Sensor magneticField;
  private float[] accelerometerValues;
  private float[] magnetometerValues;
  float azimuth;
  final LocationService service;

  public GpsLocationLayer(LocationService ls, MapView mapView) {
    // Uses 0 as the native handle when the map view has none.
    super(mapView.handle == null ? 0 : mapView.handle.getNativeHandle());
    this.service = ls;
    this.mapView = mapView;
    // A small process noise against a larger measurement noise gives a low gain, so headings are
    // heavily smoothed.
    headingFilter = new HeadingSmoother(this, 0.022, 0.4);

    // Hidden until tracking starts.
    setVisible(false);

    if (locationManager == null) {
      locationManager = (LocationManager) mapView.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
    if (sensorManager == null) {
      sensorManager = (SensorManager) mapView.getContext().getSystemService(Context.SENSOR_SERVICE);
      accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
      magneticField = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }
  }

  public void startTracking() {
    // Nothing is added or registered once the map is recycled.
    if (mapView == null || mapView.isRecycled()) {
      return;
    }

    if (!isStarted()) {
      try {
        // Must be set before any graphic is drawn, so that getSymbol returns the grey waiting
        // symbol until a fix is processed.
        recenterPending = true;

        if (locationGraphicId != -1) {
          // Delay displaying the location symbol until we know if Location is OFF/STOPPED or ON with a fix
          updateGraphic(locationGraphicId, getInactiveSymbol());
        }    
        
        // A point from an earlier run restores both graphics at the old position. The marker is
        // grey and the circle is hidden until a new fix arrives.
        if(currentPoint != null) {
	        try {
	          if (accuracyCircleId == -1) {
	            SimpleFillSymbol accuracyCircleSymbol = new SimpleFillSymbol(LocationService.ACCURACY_FILL_COLOR);       
	            accuracyCircleSymbol.setOutline(new SimpleLineSymbol(LocationService.ACCURACY_OUTLINE_COLOR, 1));
	            accuracyCircleId = addGraphic(new Graphic(this.currentPoint, accuracyCircleSymbol));
	          }
	          if (locationGraphicId == -1) {
	            locationGraphicId = addGraphic(new Graphic(this.currentPoint, getInactiveSymbol()));
	          }
	
	        } catch (Exception e) {
	          Log.e("LocationService", "Could not add the inactive symbol", e);
	        }
	        setCircleVisible(false);
	        }

        // The same listener is reused across start and stop, so removeUpdates receives the
        // registered instance. It must exist before requestProvider uses it.
        if (gpsListener == null) {
          gpsListener = new LocationUpdateListener(this);
        }
        started = true;

        // Network is requested before GPS, and both can stay active. Each last known fix is seeded
        // through isBetterFix.
        if (allowNetworkLocation) {
          requestProvider(NETWORK_SOURCE);
        }
        requestProvider(DEFAULT_SOURCE);
        // Sensors are registered even with bearing off. onSensorChanged ignores readings unless
        // bearing is enabled.
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        sensorManager.registerListener(this, magneticField, SensorManager.SENSOR_DELAY_UI);
        setVisible(true);

      } catch (NullPointerException e) {
        // Tolerated only while the map view is being recycled.
        if (mapView != null && !mapView.isRecycled()) {
          throw e;
        }
      }
    }
  }

  /**
   * Started state and visibility are left as they are.
   */
  public void resumeTracking() {
    if (isStarted()) {
      if (allowNetworkLocation) {
        requestProvider(NETWORK_SOURCE);
      }
      requestProvider(DEFAULT_SOURCE);
      if (sensorManager != null) {
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        sensorManager.registerListener(this, magneticField, SensorManager.SENSOR_DELAY_UI);
      }
    }
  }

  public void pauseTracking() {
    if (isStarted()) {
      if (locationManager != null) {
        locationManager.removeUpdates(gpsListener);
      }
      if (sensorManager != null) {
        // Unregisters both sensors in one call.
        sensorManager.unregisterListener(this);
      }
    }
  }

  public void stopTracking() {
    if (isStarted()) {
    if (mapView != null && !mapView.isRecycled()) {
        setVisible(false);
      }
      if (locationManager != null) {
        locationManager.removeUpdates(gpsListener);
      }
      if (sensorManager != null) {
        sensorManager.unregisterListener(this);
      }
      // The graphic IDs are kept so a later start can reuse the graphics.
      started = false;
    }
  }

  // Active symbol to indicate that GPS is tracking
  private Symbol getActiveSymbol() {
    if (activeSymbol == null) {
      activeSymbol = createGradientSymbol(new int[] {
        Color.rgb(255, 255, 255), Color.rgb(0, 0, 255), Color.rgb(0, 0, 205)
      });
    }
    return activeSymbol;
  }

  // Starting symbol to indicate that GPS is waiting for a fix
  private Symbol getInactiveSymbol() {
    if (inactiveSymbol == null) {
      inactiveSymbol = createGradientSymbol(new int[] {
        Color.rgb(255, 255, 255), Color.rgb(180, 180, 180), Color.rgb(130, 130, 130)
      });
    }
    return inactiveSymbol;
  }

  private int dpToPx(int dp) {
    DisplayMetrics displayMetrics = mapView.getContext().getResources().getDisplayMetrics();
    // Rounds to the nearest pixel. For example, 9 dp at density 2.0 gives 18 px.
    return (int)(dp * displayMetrics.density + 0.5f);
  }

  /**
   * A 20 dp oval drawn 2 dp below the top. drawToBitmap adds 2 dp of height, so at density 1 the
   * bitmap is 20x22 and the oval fills rows 2 to 22.
   */
  private PictureMarkerSymbol createGradientSymbol(int[] colors) {
    GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
    gradientDrawable.setShape(GradientDrawable.OVAL);
    gradientDrawable.setGradientRadius(dpToPx(9));
    gradientDrawable.setGradientType(GradientDrawable.RADIAL_GRADIENT);
    // Puts the bright highlight near the top centre.
    gradientDrawable.setGradientCenter(0.5f, 0.2f);
    gradientDrawable.setBounds(0, dpToPx(2), dpToPx(20), dpToPx(22));
    return new PictureMarkerSymbol(new BitmapDrawable(drawToBitmap(gradientDrawable)));
  }
  
  private Bitmap drawToBitmap(Drawable drawable){
    Bitmap bitmap = null;
    // A null drawable yields a null bitmap.
    if ( drawable != null ) {
      bitmap = Bitmap.createBitmap(drawable.getBounds().width(), drawable.getBounds().height() + dpToPx(2), Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      drawable.draw(canvas);
    }
    return bitmap;
  }

  private void setCircleVisible(boolean visible) {
    // circleVisible records the last state applied, so the graphic is touched only on a change.
    if (visible != circleVisible) {
      setGraphicVisible(accuracyCircleId, visible);
      circleVisible = visible;
    }
  }

  boolean accuracyCircleOn = true;
  /**
   * Field initializers run in order, so this starts as true.
   */
  private boolean circleVisible = accuracyCircleOn;
  /**
   * -1 means the circle graphic has not been added yet.
   */
  private int accuracyCircleId = -1; // contains the ID of the Graphic representing the location accuracy
  LocationUpdateListener gpsListener;
  long lastFixTime = -1;

  int locationGraphicId = -1; // contains the ID of the Graphic representing the location symbol
  boolean allowNetworkLocation = true;

  // The max radius for the accuracy circle in meters.
  // A value of zero or less turns the limit off.
  // By default, the value is 50.
  private int accuracyCircleMaxSize = 50;

  private int accuracyCircleColor = LocationService.ACCURACY_OUTLINE_COLOR;

  Symbol inactiveSymbol;

  boolean isGraphicAt(float x, float y, int tolerance) {
    boolean found = false;
    // No hit test is done before a point is known.
    if (currentPoint != null) {
      int[] graphicIDs = getGraphicIDs(x, y, tolerance);
      if (graphicIDs != null && graphicIDs.length > 0) {
        found = true;
      }
    }
    return found;
  }

  /**
   * Gets a copy of the last android.location.Location object received.
   *
   * @return Location the last location of the locationProvider
   */
  public Location getLocation() {
    return lastLocation == null ? null : new Location(lastLocation);
  }

  /**
   * Gets a com.esri.core.geometry.Point representation of the current
   * location.
   *
   * @return Point the last location of the locationProvider
   */
  public Point getPoint() {
    return currentPoint;
  }

  /**
   * Checks if the accuracy circle is on or off.
   *
   * @return true if the accuracy circle is on
   */
  public boolean isAccuracyCircleOn() {
    return this.accuracyCircleOn;
  }

  /**
   * Enable or Disable the accuracy circle. <p>By default, this is true.
   *
   * @param enable true to show the accuracy circle
   */
  public void setAccuracyCircleOn(boolean enable) {
    this.accuracyCircleOn = enable;
    // While waiting for the first fix, visibility is left to the next circle update.
    if (!recenterPending) {
      setCircleVisible(enable);
    }
  }

  void updateLocation(Location location) {
    Point devicePointWGS84 = null;
    // Ignored until the map is loaded, and for a null location. lastLocation and currentPoint then
    // keep their values.
    if (mapView.isLoaded() && location != null) {
      this.lastLocation = location;
      devicePointWGS84 = new Point(this.lastLocation.getLongitude(), this.lastLocation.getLatitude());
      // The map is in WGS84 (4326), so the longitude and latitude are used as-is.
      this.currentPoint = devicePointWGS84;
    }
  }

  /**
   * Gets the symbol used to represent location on the map.
   */
  public Symbol getSymbol() {
    return recenterPending ? getInactiveSymbol() : getActiveSymbol();
  }

  HeadingSmoother headingFilter;

  /**
   * Returns whether bearing is updated.
   *
   * @return boolean true if bearing is updated
   */
  public boolean isBearingOn() {
    return bearingEnabled;
  }

  /**
   *
   * @return True if the location service has been started. In other words,
   * LocationService.start() has been called.
   */
  public boolean isStarted() {
    return started;
  }

  /**
   * @return true if autoPan is on
   */
  public boolean isAutoPan() {
    return autoPan;
  }

  /**
   * Returns an android.location.GpsStatus object with the up-to-date status of
   * the GPS.
   *
   * @return a GpsStatus which will always be null unless the GPS is turned on
   * and started.
   */
  public GpsStatus getGpsStatus() {
    // Null when not started, when the device has no GPS provider, or when it is disabled.
    if (isStarted()) {
      return (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER) && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            ? locationManager.getGpsStatus(null) : null;
    }
    return null;
  }

  /**
   * Returns a reference to the listener for location updates that was set with
   * {@link #setLocationListener}.
   */
  public LocationListener getLocationListener() {
    return userListener;
  }

  /**
   * The minimum time between updates, in milliseconds.
   */
  public int getMinTime() {
    return minTime;
  }

  /**
   * The minimum time between updates, in milliseconds.
   */
  public void setMinTime(int minTime) {
    this.minTime = minTime;
  }

  /**
   * The minimum distance between updates, in meters.
   */
  public int getMinDistance() {
    return minDistance;
  }

  /**
   * The minimum distance between updates, in meters.
   */
  public void setMinDistance(int minDistance) {
    this.minDistance = minDistance;
  }

  public void setLocationListener(LocationListener listener) {
    userListener = listener;
  }

  public void setAutoPan(boolean autoPan) {
    // Recentering happens only when switching from off to on while started with a known point.
    if (!this.autoPan && autoPan && isStarted() && currentPoint != null) {
      mapView.centerAt(currentPoint, true);
    }
    this.autoPan = autoPan;
  }


  public void setBearingOn(boolean useBearing) {
    if (bearingEnabled != useBearing) {
      if (useBearing) {
        if (sensorManager != null) {
          sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
          sensorManager.registerListener(this, magneticField, SensorManager.SENSOR_DELAY_UI);
        }
      } else {
        if (sensorManager != null) {
          sensorManager.unregisterListener(this);
        }
      }
    }
    bearingEnabled = useBearing;
    // Turning bearing off resets it to 0 and redraws the marker.
    if (!this.bearingEnabled && bearing != 0) {
      bearing = 0;
      updateGraphic(locationGraphicId, getSymbol());
    }
  }

  public void setSymbol(Symbol symbol) {
    // Stored even while waiting, and shown after the first fix.
    activeSymbol = symbol;
    if (!recenterPending && currentPoint != null) {
      Graphic graphic = new Graphic(currentPoint, getSymbol());
      // Adds the marker if none exists yet.
      if (locationGraphicId == -1) {
        locationGraphicId = addGraphic(graphic);
      } else {
        updateGraphic(locationGraphicId, graphic);
      }
    }
  }

  /**
   * True if the network location provider may be used. This
   * may be less accurate than using the GPS. Default is true.
   *
   * @return boolean Whether network locating is allowed.
   */
  public boolean isAllowNetworkLocation() {
    return allowNetworkLocation;
  }

  /**
   * Allow the use of the network location provider. In order for this setting
   * to work, LocationService.start() must be called after this method.
   *
   * @param allowNetworkLocation Set true to allow.
   */
  public void setAllowNetworkLocation(boolean allowNetworkLocation) {
    this.allowNetworkLocation = allowNetworkLocation;
  }

  /**
   * True when the marker's bounds touch or cross any screen edge. A limit of 0 means no margin.
   */
  boolean isNearScreenEdge() {
    int screenEdgeLimit = 0;
    Point pt = mapView.toScreenPoint(currentPoint);
    int width = 0;
    int height = 0;
    boolean needToRecenter = false;
    // A null or empty screen point gives false.
    if (pt != null && !pt.isEmpty()) {
      final Symbol sym = getSymbol();
      if (sym instanceof MarkerSymbol) {
        final MarkerSymbol msym = (MarkerSymbol) sym;
        width = (int) msym.getWidth();
        height = (int) msym.getHeight();
      } else {
        // Any symbol that is not a MarkerSymbol must be a TextSymbol here. Its width is estimated
        // as characters times size, so "ABC" at size 10 gives 30x10.
        final TextSymbol tsym = (TextSymbol) sym;
        width = (int) (tsym.getText().length() * tsym.getSize());
        height = (int) tsym.getSize();
      }
      if (pt.getX() - (width / 2.0f) <= screenEdgeLimit
            || pt.getX() + (width / 2.0f) >= mapView.width
            - screenEdgeLimit || pt.getY() - (height / 2.0f) <= screenEdgeLimit
            || pt.getY() + (height / 2.0f) >= mapView.height
            - screenEdgeLimit) {
        needToRecenter = true;
      }
    }
    return needToRecenter;
  }

  /**
   * Gets the maximum radius of the accuracy circle, in meters. By
   * default the value is 50.
   *
   *
   * @return The maximum radius of the accuracy circle, in meters.
   */
  public int getAccuracyCircleMaxSize() {
    return accuracyCircleMaxSize;
  }

  /**
   * Sets the maximum radius of the accuracy circle, in meters. <p>
   * By default the value is 50. It only takes effect while the accuracy circle
   * is on (see {@link #setAccuracyCircleOn(boolean)}).
   *
   * @param maxSize The maximum radius of the accuracy circle, in meters.
   */
  public void setAccuracyCircleMaxSize(int maxSize) {
    this.accuracyCircleMaxSize = maxSize;
  }

  // length in meters of one degree, used for angular spatial references
  private final double metersToDegrees(double value) {
    // For example, 100 m / 111319.5 is about 0.000898 degrees.
    return value / 111319.5;
  }

  void updateAccuracyCircle() {
    // Needs the circle on, a fix, and an accuracy value. Accuracy below 1 m leaves the circle
    // unchanged.
    if (accuracyCircleOn && lastLocation != null && lastLocation.hasAccuracy()) {
      float accuracyMeters = lastLocation.getAccuracy();
      if (accuracyMeters < MIN_ACCURACY_METERS) {
        return;
      }

      // Clamp to the maximum size and mark the circle with the warning color
      if (accuracyCircleMaxSize > 0 && accuracyMeters > accuracyCircleMaxSize) {
        // For example, with a limit of 50 and an accuracy of 120, the radius becomes 50 and the
        // outline turns red.
        accuracyMeters = accuracyCircleMaxSize;
        // The symbol is rebuilt only when the outline color actually changes.
        if (accuracyCircleColor != LocationService.WARNING_COLOR) {
          accuracyCircleColor = LocationService.WARNING_COLOR;
          if (accuracyCircleId != -1) {
            SimpleFillSymbol accuracyCircleSymbol = new SimpleFillSymbol(LocationService.ACCURACY_FILL_COLOR);
            accuracyCircleSymbol.setOutline(new SimpleLineSymbol(accuracyCircleColor, 1));
            updateGraphic(accuracyCircleId, accuracyCircleSymbol);
          }
        }
      } else if (accuracyCircleColor != LocationService.ACCURACY_OUTLINE_COLOR) {
        // Back within the limit, so the normal outline color returns.
        accuracyCircleColor = LocationService.ACCURACY_OUTLINE_COLOR;
        if (accuracyCircleId != -1) {
          SimpleFillSymbol accuracyCircleSymbol = new SimpleFillSymbol(LocationService.ACCURACY_FILL_COLOR);
          accuracyCircleSymbol.setOutline(new SimpleLineSymbol(accuracyCircleColor, 1));
          updateGraphic(accuracyCircleId,accuracyCircleSymbol);
        }
      }

      SpatialReference mapSR = mapView.getSpatialReference();

      // 4326 is geographic, in degrees (unit 9102).
      Unit mapUnit = Unit.create(mapSR.getID() == 4326 ? 9102 : 9001);
      double distance = accuracyMeters;
      // Angular references are buffered in degrees, all others in meters.
      if(mapUnit.getUnitType()==UnitType.ANGULAR) {
        distance = metersToDegrees(accuracyMeters);
      } else {
        // 9001 is the well-known ID of the meter unit
        mapUnit = Unit.create(9001);
      }
      Polygon polygon = GeometryEngine.buffer(currentPoint, mapSR, distance);

      // The first circle is added with its polygon. Visibility is only forced on for an existing
      // graphic.
      if (accuracyCircleId == -1) {
        SimpleFillSymbol accuracyCircleSymbol = new SimpleFillSymbol(LocationService.ACCURACY_FILL_COLOR);
        accuracyCircleSymbol.setOutline(new SimpleLineSymbol(accuracyCircleColor, 1));
        accuracyCircleId = addGraphic(new Graphic(polygon, accuracyCircleSymbol));
      } else {
        setCircleVisible(true);
        try {
          updateGraphic(accuracyCircleId, polygon);
        } catch (Exception e) {
          Log.e("LocationService", "Could not update the accuracy circle symbol", e);
        }
      }
    }
  }

  /**
   * Adds the marker once a point exists. Otherwise refreshes its symbol.
   */
  void updateLocationGraphic() {
    if (locationGraphicId == -1) {
      if (currentPoint != null) {
        locationGraphicId = addGraphic(new Graphic(currentPoint, getSymbol()));
      }
    } else {
      updateGraphic(locationGraphicId, getSymbol());
    }
  }

  /**
   * Order: circle, marker position, recenter, edge check, then the user listener. The listener
   * gets lastLocation even if updateLocation ignored the input.
   */
  void refreshDisplay(boolean locationChanged, boolean redraw) {
    // Update Accuracy symbol
    try {
      updateAccuracyCircle();
      // Update point symbol
      if (locationGraphicId == -1) {
        locationGraphicId = addGraphic(new Graphic(currentPoint, getSymbol()));
      } else {
        updateGraphic(locationGraphicId, currentPoint);
      }
    } catch (Exception e) {
      Log.e("LocationService", "Could not update the symbol", e);
    }

    // The first displayed fix after start clears recenterPending, which switches the marker to the
    // active symbol.
    if (recenterPending || locationChanged || redraw) {
      if (autoPan) {
        mapView.centerAt(currentPoint, true);
      }
      recenterPending = false;
      // With bearing on, the heading path updates the symbol instead.
      if (!bearingEnabled) {
        updateGraphic(locationGraphicId, getSymbol());
      }
    }

    // Recenters even without a location change once the marker reaches a screen edge.
    if (autoPan && isNearScreenEdge()) {
      mapView.centerAt(currentPoint, true);
    }

    if (userListener != null) {
      userListener.onLocationChanged(lastLocation);
    }
  }

  double previousBearing = -1;
  double previousHeading = -1;
  double headingDegrees = -1;

  private double smoothedHeading = -1;

  /**
   * Combines the compass azimuth with the GPS bearing and speed into the marker bearing.
   */
  void updateHeading(Location location) {
    // getOrientation gives the azimuth in radians, -pi..pi. It is normalized to [0, 360), so -90
    // becomes 270.
    headingDegrees = Math.toDegrees(azimuth);

    if (headingDegrees >= 360)
      headingDegrees = headingDegrees - 360;
    if (headingDegrees < 0)
      headingDegrees = headingDegrees + 360;

    boolean redraw = false;

    boolean validHeading = headingDegrees >= 0;
    boolean validBearing = location.getBearing() >= 0;
    boolean validSpeed = location.getSpeed() * MPS_TO_MPH >= SPEED_THRESHOLD;

    // update headingFilter for bearing
    if (previousBearing >= 0 && validBearing && validSpeed) {
      double curBearing = previousBearing - location.getBearing();
      headingFilter.updateHeading(curBearing);
    }

    if (validHeading) {
      // The filter's correction is subtracted and the result is normalized. For example, 10 - 20 =
      // -10 becomes 350.
      double heading = headingDegrees - headingFilter.getDegrees();
      if (heading >= 360)
        heading = heading - 360;
      if (heading < 0)
        heading = heading + 360;
      // the smoothed heading is kept at float precision
      smoothedHeading = (float) heading;
    }

    if (validHeading && validBearing && validSpeed) {
      double gpsMeters = location.getSpeed();
      double updatesPerSecond = 20.0;
      // The distance travelled per update, assuming 20 updates per second.
      double distance = gpsMeters / updatesPerSecond;

      double deltaX = distance * Math.cos(Math.toRadians(location.getBearing()));
      double deltaY = distance * Math.sin(Math.toRadians(location.getBearing()));

      // The heading vector has length 1, so the GPS bearing dominates as the travel step grows.
      deltaX += Math.cos(Math.toRadians(smoothedHeading));
      deltaY += Math.sin(Math.toRadians(smoothedHeading));

      double angle = Math.toDegrees(Math.atan2(deltaY, deltaX));
      if (angle < 0)
        angle = angle + 360;
      if (angle >= 360)
        angle = angle - 360;
      bearing = (float) angle;
      redraw = true;
    } else {
      // Check if only GPS bearing is recorded
      if (validBearing && validSpeed) {
        bearing = location.getBearing();
        redraw = true;
      } else {
        // Only heading is recorded
        if (validHeading) {
          redraw = true;
          bearing = (float) smoothedHeading;
        }
      }
    }

    if (redraw) {
      // Update the symbol
      updateLocationGraphic();
    }

  }

  public void setDebugView(TextView textView) {
    this.debugView = textView;
  }

  public void appendDebug(String line) {
    // Without a debug view, lines are dropped, not buffered.
    if (debugView != null) {
      debugText.append("\n");
      debugText.append(line);
      debugView.setText(debugText.toString());
    }
  }

  // Check if new location should update lastLocation.
  // Also check if it should update our displays.
  boolean isBetterFix(Location location) {

    boolean hasFix = false;

    if (lastLocation == null) {
      hasFix = true;
    } else {
      boolean significantlyNewer, slightlyNewer, slightlyOlder;
      boolean closerAccuracy = false;
      boolean sameAccuracy = false;

      // The window shrinks with speed. At 10 m/s it is 12000 ms. Speeds below 1 m/s count as 1,
      // giving the full 120000 ms.
      float maxTimeDifferenceAllowed = MAX_FIX_AGE_MS;

      // If only the previous fix has a speed, the new fix reports 0, which counts as 1 m/s and
      // gives the full window.
      if (!location.hasSpeed() && !lastLocation.hasSpeed()) {
        // We don't know how far the device can go in
        // MAX_FIX_AGE_MS, so use the max allowed.
        maxTimeDifferenceAllowed = MAX_FIX_AGE_MS;
      } else {
        // Speeds below 1 m/s count as 1 m/s. The faster
        // the device moves, the smaller the allowed
        // time difference.
        float speed = location.getSpeed();
        speed = speed < 1 ? 1 : speed;
        maxTimeDifferenceAllowed = MAX_FIX_AGE_MS / speed;
      }

      // Check if newer
      if (location.getTime() > lastLocation.getTime()) {
        // Check if significantly newer, unless
        // they are really outrageously fast.
        if ((location.getTime() - lastLocation.getTime()) > maxTimeDifferenceAllowed) {
          significantlyNewer = true;
          slightlyNewer = false;
          slightlyOlder = false;
        } else {
          significantlyNewer = false;
          slightlyNewer = true;
          slightlyOlder = false;
        }
      } else if ((lastLocation.getTime() - location.getTime()) > maxTimeDifferenceAllowed) {
        significantlyNewer = false;
        slightlyNewer = false;
        slightlyOlder = false;
      } else {
        // Check if slightly older
        significantlyNewer = false;
        slightlyNewer = false;
        slightlyOlder = true;
      }

      // Check accuracy
      if (location.getAccuracy() <= lastLocation.getAccuracy()) {
        closerAccuracy = true;
        sameAccuracy = false;
      } else if (Math.abs(location.getAccuracy() - lastLocation.getAccuracy()) < ACCURACY_CHANGE_THRESHOLD) {
        closerAccuracy = false;
        sameAccuracy = true;
      } else {
        closerAccuracy = false;
        sameAccuracy = false;
      }

      // Moves of 1 m or less are rejected unless the fix is significantly newer.
      boolean distantEnough = lastLocation.distanceTo(location) > MIN_ACCURACY_METERS;

      if (significantlyNewer) {
        hasFix = true;
      } else if (slightlyNewer && (closerAccuracy || sameAccuracy) && distantEnough) {
        hasFix = true;
      } else if (slightlyOlder && closerAccuracy && distantEnough) {
        hasFix = true;
      }
    }

    // An accepted fix always recenters and redraws the marker.
    if (hasFix) {
      updateLocation(location);
      refreshDisplay(true, true);
    }

    return hasFix;
  }

  void requestProvider(int source) {
    String provider = source == NETWORK_SOURCE ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;

    // Seed the last location
    Location lastLoc = locationManager.getLastKnownLocation(provider);
    if (lastLoc != null) {
      isBetterFix(lastLoc);
    }
    // Providers the device lacks are not subscribed.
    if (locationManager.getAllProviders().contains(provider)) {
      // Defaults are 100 ms and 0 m between updates.
      locationManager.requestLocationUpdates(provider, minTime, minDistance, gpsListener);
    }
  }

  @Override
  public void recycle() {
    // Stops tracking only. Graphics are not removed.
    if (isStarted()) {
      try {
        stopTracking();
      } catch (Exception e) {
        Log.e("ArcGIS", "Can not shutdown GPS", e);
      }
    }
  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
      accelerometerValues = event.values;
    }
    if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
      magnetometerValues = event.values;
    }

    // Needs one reading from each sensor, and bearing enabled.
    if (accelerometerValues != null && magnetometerValues != null && bearingEnabled) {
      float R[] = new float[9];
      float I[] = new float[9];
      boolean success = SensorManager.getRotationMatrix(R, I, accelerometerValues, magnetometerValues);
      // On failure, the reading is dropped and the azimuth keeps its previous value.
      if (success) {
        float orientation[] = new float[3];
        SensorManager.getOrientation(R, orientation);
        azimuth = orientation[0];

        if (lastLocation != null) {
          updateHeading(lastLocation);
        } else {
          // Without a fix, only the marker symbol is refreshed.
          updateLocationGraphic();
        }
      }
    }
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
  }
}
