// Stand-in for ArcGIS Runtime's MapOptions (a renderer, not available): the basemap type a map shows.
package com.esri.android.map;

public class MapOptions {

    public enum MapType { TOPO, STREETS, SATELLITE }

    final MapType mapType;

    public MapOptions(MapType mapType) {
        this.mapType = mapType;
    }
}
