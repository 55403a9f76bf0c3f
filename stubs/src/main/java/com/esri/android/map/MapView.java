// Stand-in for ArcGIS Runtime's MapView (a renderer, not available): a View keeping layers and a WGS84 extent, doing the screen/map arithmetic and drawing nothing.
package com.esri.android.map;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.esri.android.map.event.OnSingleTapListener;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.map.event.OnStatusChangedListener.STATUS;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {

    /** Map units (degrees) per pixel for a single point, so a lone pin still gets a span. */
    private static final double MIN_RESOLUTION = 1e-5;

    /** The native side of a map; this stand-in has none. */
    static class NativeHandle {
        long getNativeHandle() {
            return 0;
        }
    }

    NativeHandle handle;
    // The view size in pixels; a fixed size until the view is laid out.
    int width = 480;
    int height = 800;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SpatialReference spatialReference = SpatialReference.create(4326);
    private final List<Layer> layers = new ArrayList<Layer>();
    private double centerX;
    private double centerY;
    private double resolution = 360.0 / width;
    private OnStatusChangedListener statusListener;
    private OnSingleTapListener tapListener;
    private boolean initializePosted;
    private boolean loaded;
    private boolean recycled;
    private LocationDisplayManager locationDisplayManager;
    private MapOptions.MapType mapType = MapOptions.MapType.TOPO;
    private float downX, downY, lastX, lastY;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The first listener set gets INITIALIZED once, posted, from this map. */
    public void setOnStatusChangedListener(OnStatusChangedListener listener) {
        statusListener = listener;
        if (listener != null && !initializePosted) {
            initializePosted = true;
            handler.post(new Runnable() {
                public void run() {
                    loaded = true;
                    OnStatusChangedListener l = statusListener;
                    if (l != null) {
                        l.onStatusChanged(MapView.this, STATUS.INITIALIZED);
                    }
                }
            });
        }
    }

    public void setOnSingleTapListener(OnSingleTapListener listener) {
        tapListener = listener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void recycle() {
        if (locationDisplayManager != null) {
            locationDisplayManager.shutdown();
        }
        recycled = true;
    }

    public boolean isRecycled() {
        return recycled;
    }

    public void pause() {
    }

    public void unpause() {
    }

    public LocationDisplayManager getLocationDisplayManager() {
        if (locationDisplayManager == null) {
            locationDisplayManager = new LocationDisplayManager(this);
        }
        return locationDisplayManager;
    }

    public void setMapOptions(MapOptions options) {
        mapType = options.mapType;
    }

    public SpatialReference getSpatialReference() {
        return spatialReference;
    }

    public Point getCenter() {
        return new Point(centerX, centerY);
    }

    /** No point (the location layer has taken no fix yet, as before the map loads) leaves the centre as it is. */
    public void centerAt(Point point, boolean animated) {
        if (point == null) {
            return;
        }
        centerX = point.getX();
        centerY = point.getY();
    }

    public void centerAt(double latitude, double longitude, boolean animated) {
        centerAt(new Point(longitude, latitude), animated);
    }

    /** Fits the envelope inside the view less the padding; an empty envelope changes nothing. */
    public void setExtent(Envelope extent, int padding) {
        if (extent.isEmpty()) {
            return;
        }
        double w = Math.max(width - 2 * padding, 1);
        double h = Math.max(height - 2 * padding, 1);
        resolution = Math.max(MIN_RESOLUTION, Math.max(extent.getWidth() / w, extent.getHeight() / h));
        centerAt(extent.getCenter(), false);
    }

    public Envelope getExtent() {
        return new Envelope(centerX - resolution * width / 2, centerY - resolution * height / 2,
                centerX + resolution * width / 2, centerY + resolution * height / 2);
    }

    /** Null for no point. */
    public Point toScreenPoint(Point point) {
        return point == null ? null : new Point((point.getX() - centerX) / resolution + width / 2.0,
                (centerY - point.getY()) / resolution + height / 2.0);
    }

    public int addLayer(Layer layer) {
        int index = layers.size();
        addLayer(layer, index);
        return index;
    }

    /** The layer hears INITIALIZED, posted, once this call has returned. */
    public void addLayer(final Layer layer, int index) {
        layers.add(index, layer);
        layer.mapView = this;
        handler.post(new Runnable() {
            public void run() {
                OnStatusChangedListener l = layer.statusListener;
                if (l != null) {
                    l.onStatusChanged(layer, STATUS.INITIALIZED);
                }
            }
        });
    }

    public void removeLayer(int index) {
        layers.remove(index).mapView = null;
    }

    public Layer[] getLayers() {
        return layers.toArray(new Layer[layers.size()]);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            width = w;
            height = h;
        }
    }

    /** A drag pans the map; a touch that does not move is a single tap. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                downY = lastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                centerX -= (x - lastX) * resolution;
                centerY += (y - lastY) * resolution;
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_UP:
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (tapListener != null && Math.abs(x - downX) <= slop && Math.abs(y - downY) <= slop) {
                    tapListener.onSingleTap(x, y);
                }
                break;
        }
        return true;
    }
}
