// Stand-in for the map SDK's LocatorResult: a located point and the spatial reference it is in.
package com.esri.core.tasks.ags.geocode;

import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;

public class LocatorResult {

    protected Point location;
    protected SpatialReference spatialreference;

    public Point getLocation() {
        return location;
    }

    public SpatialReference getSpatialreference() {
        return spatialreference;
    }

    public void setSpatialreference(SpatialReference spatialreference) {
        this.spatialreference = spatialreference;
    }
}
