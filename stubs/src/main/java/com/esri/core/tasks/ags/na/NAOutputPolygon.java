// Stand-in for the map SDK's NAOutputPolygon: the kind of polygons a service-area solve returns, with its REST name.
package com.esri.core.tasks.ags.na;

public enum NAOutputPolygon {
    SERVER_DEFAULT(null), NONE("esriNAOutputPolygonNone"),
    SIMPLIFIED("esriNAOutputPolygonSimplified"), DETAILED("esriNAOutputPolygonDetailed");

    private final String restName;

    NAOutputPolygon(String restName) {
        this.restName = restName;
    }

    /** The value of a REST name; SERVER_DEFAULT for any other name. */
    public static NAOutputPolygon get(String restName) {
        for (NAOutputPolygon value : values()) {
            if (value.restName != null && value.restName.equals(restName)) {
                return value;
            }
        }
        return SERVER_DEFAULT;
    }

    @Override
    public String toString() {
        return restName;
    }
}
