/*
 * Builds the request parameters for turning a point into an address. The location is sent as plain
 * "x,y" text when no input spatial reference is given, or as a JSON geometry carrying that
 * reference otherwise. The search distance is always sent, and the output spatial reference ID
 * only when set.
 */
package com.esri.core.internal.tasks.geocode;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskParameters;

import java.util.LinkedHashMap;
import java.util.Map;

public class ReverseGeocodeParams extends TaskParameters {

  private static final long serialVersionUID = 1L;

  /**
   * Must be set before generateRequestParams is called, since its coordinates are read there
   * without a null check.
   */
  public Point location;

  public double distance;

  public SpatialReference inputSpatialReference;

  public SpatialReference outSpatialReference;

  @Override
  public Map generateRequestParams() {

    Map params = new LinkedHashMap();

    // location
    String inLocation =
        (inputSpatialReference == null) ? location.getX() + "," + location.getY() : GeometryEngine
            .geometryToJson(inputSpatialReference, location);
    params.put("location", inLocation);

    // distance
    params.put("distance", String.valueOf(distance));

    // out SR
    if (outSpatialReference != null) {
      params.put("outSR", String.valueOf(outSpatialReference.getID()));
    }

    return params;
  }

  @Override
  public boolean validate() {
    return true;
  }

}
