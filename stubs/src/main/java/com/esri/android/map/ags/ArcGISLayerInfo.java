// Stand-in for the map SDK's ArcGISLayerInfo: a map service sublayer by id, with its legend once loaded.
package com.esri.android.map.ags;

import com.esri.core.map.Legend;

import java.util.List;

public class ArcGISLayerInfo {

    private final int id;
    private List<Legend> legend;

    public ArcGISLayerInfo(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public List<Legend> getLegend() {
        return legend;
    }

    public void setLegend(List<Legend> legend) {
        this.legend = legend;
    }
}
