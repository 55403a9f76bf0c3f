// Stand-in for the map SDK's ArcGISFeatureLayer: a feature collection layer that keeps its definition, graphics and popups.
package com.esri.android.map.ags;

import com.esri.core.io.UserCredentials;
import com.esri.core.map.Graphic;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ArcGISFeatureLayer {

    private final String layerDefinition;
    private final List<Graphic> graphics = new ArrayList<Graphic>();
    private Map<Integer, ArcGISPopupInfo> popupInfos;

    /** featureSet, options and credentials are unused here: a layer built from a definition alone. */
    public ArcGISFeatureLayer(String layerDefinition, Object featureSet, Object options,
            UserCredentials credentials, boolean initialize) {
        this.layerDefinition = layerDefinition;
    }

    public String getLayerDefinition() {
        return layerDefinition;
    }

    /** Returns the new graphic's id: its place in the layer. */
    public synchronized int addGraphic(Graphic graphic) {
        graphics.add(graphic);
        return graphics.size() - 1;
    }

    public synchronized Graphic getGraphic(int id) {
        return graphics.get(id);
    }

    public void setPopupInfos(Map<Integer, ArcGISPopupInfo> popupInfos) {
        this.popupInfos = popupInfos;
    }

    public Map<Integer, ArcGISPopupInfo> getPopupInfos() {
        return popupInfos;
    }
}
