// Stand-in for ArcGIS Runtime's Layer (a renderer, not available): a map layer with a spatial reference, visibility and opacity.
package com.esri.android.map;

import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.SpatialReference;

public abstract class Layer {

    private final SpatialReference spatialReference;
    OnStatusChangedListener statusListener;
    MapView mapView;
    boolean visible = true;
    private float opacity = 1;

    Layer(SpatialReference spatialReference) {
        this.spatialReference = spatialReference;
    }

    public void setOnStatusChangedListener(OnStatusChangedListener listener) {
        statusListener = listener;
    }

    public SpatialReference getSpatialReference() {
        return spatialReference;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public float getOpacity() {
        return opacity;
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
    }

    /**
     * The body is empty in this stub; the ArcGIS Layer releases its native resources here.
     */
    public void recycle() {
    }
}
