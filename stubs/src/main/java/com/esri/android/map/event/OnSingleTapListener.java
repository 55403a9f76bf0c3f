// Stand-in for ArcGIS Runtime's OnSingleTapListener (a renderer, not available): a tap on the map at screen x, y.
package com.esri.android.map.event;

public interface OnSingleTapListener {

    void onSingleTap(float x, float y);
}
