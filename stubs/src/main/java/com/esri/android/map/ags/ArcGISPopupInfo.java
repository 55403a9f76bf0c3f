// Stand-in for the map SDK's ArcGISPopupInfo: a popup definition for a layer, marked when it comes from a feature collection.
package com.esri.android.map.ags;

import com.esri.core.map.popup.PopupInfo;

public class ArcGISPopupInfo {

    private final PopupInfo popupInfo;
    private boolean webMapFeatureCollection;

    public ArcGISPopupInfo(PopupInfo popupInfo) {
        this.popupInfo = popupInfo;
    }

    public PopupInfo getPopupInfo() {
        return popupInfo;
    }

    public void setWebMapFeatureCollection(boolean webMapFeatureCollection) {
        this.webMapFeatureCollection = webMapFeatureCollection;
    }
}
