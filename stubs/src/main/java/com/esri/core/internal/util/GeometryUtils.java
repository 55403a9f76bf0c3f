// Stand-in for the map SDK's GeometryUtils: the REST name of a geometry type.
package com.esri.core.internal.util;

import com.esri.core.geometry.Geometry;

public class GeometryUtils {

    /** Point gives "esriGeometryPoint", MultiPoint "esriGeometryMultipoint"; Unknown and Line give null. */
    public static String getGeometryTypeName(Geometry.Type type) {
        switch (type) {
            case Point: return "esriGeometryPoint";
            case MultiPoint: return "esriGeometryMultipoint";
            case Polyline: return "esriGeometryPolyline";
            case Polygon: return "esriGeometryPolygon";
            case Envelope: return "esriGeometryEnvelope";
            default: return null;
        }
    }
}
