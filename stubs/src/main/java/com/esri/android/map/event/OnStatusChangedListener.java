// Stand-in for ArcGIS Runtime's OnStatusChangedListener (a renderer, not available): the status callback of a map or layer.
package com.esri.android.map.event;

public interface OnStatusChangedListener {

    enum STATUS { INITIALIZED }

    void onStatusChanged(Object source, STATUS status);
}
