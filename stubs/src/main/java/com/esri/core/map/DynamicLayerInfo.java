// Stand-in for the map SDK's DynamicLayerInfo: a LayerInfo compared by its JSON.
package com.esri.core.map;

public class DynamicLayerInfo extends LayerInfo {

    public DynamicLayerInfo(int id, int mapLayerId) {
        super(id, mapLayerId);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DynamicLayerInfo && toJson().equals(((DynamicLayerInfo) other).toJson());
    }

    @Override
    public int hashCode() {
        return toJson().hashCode();
    }
}
