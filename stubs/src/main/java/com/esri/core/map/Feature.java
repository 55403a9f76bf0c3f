// Stand-in for the map SDK's Feature: a record with an id, attributes, a geometry and its spatial reference.
package com.esri.core.map;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.symbol.Symbol;

import java.util.Map;

public interface Feature {

    Object getAttributeValue(String name);

    Map getAttributes();

    long getId();

    Geometry getGeometry();

    SpatialReference getSpatialReference();

    Symbol getSymbol();
}
