// Stand-in for the map SDK's LayerInfo: a dynamic layer drawn from a map layer, in its REST JSON form.
package com.esri.core.map;

public class LayerInfo {

    private final int id;
    private final int mapLayerId;

    public LayerInfo(int id, int mapLayerId) {
        this.id = id;
        this.mapLayerId = mapLayerId;
    }

    public int getId() {
        return id;
    }

    public String toJson() {
        return "{\"id\":" + id + ",\"source\":{\"type\":\"mapLayer\",\"mapLayerId\":" + mapLayerId + "}}";
    }
}
