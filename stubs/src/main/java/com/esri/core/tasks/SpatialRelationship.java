// Stand-in for the map SDK's SpatialRelationship: a query's spatial relation and its REST name.
package com.esri.core.tasks;

public enum SpatialRelationship {
    INTERSECTS("esriSpatialRelIntersects");

    private final String value;

    SpatialRelationship(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
