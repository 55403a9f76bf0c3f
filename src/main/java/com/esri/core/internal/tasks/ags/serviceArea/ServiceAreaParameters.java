package com.esri.core.internal.tasks.ags.serviceArea;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.geometry.Unit;
import com.esri.core.internal.util.JsonParserUtil;
import com.esri.core.internal.util.StringUtil;
import com.esri.core.tasks.ags.na.AttributeParameterValue;
import com.esri.core.tasks.ags.na.NAFeatures;
import com.esri.core.tasks.ags.na.NAOutputLine;
import com.esri.core.tasks.ags.na.NAOutputPolygon;
import com.esri.core.tasks.ags.na.NATravelDirection;
import com.esri.core.tasks.ags.na.UTurnRestriction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Request parameters for a service area solve. A null field, or a SERVER_DEFAULT or UNKNOWN enum
 * value, means the parameter is left out of the request so the server applies its own default.
 */
public class ServiceAreaParameters extends NetworkAnalystParameters {

  private static final long serialVersionUID = 1L;

  private NAFeatures facilities = null;
  private Double[] defaultBreaks = null;
  private String[] excludeSourcesFromPolygons = null;
  private Boolean mergeSimilarPolygonRanges = null;
  /**
   * SERVER_DEFAULT is the "not set" marker here. generateRequestParams omits the parameter while
   * it holds that value.
   */
  private NAOutputPolygon outputPolygons = NAOutputPolygon.SERVER_DEFAULT;
  private Boolean overlapLines = null;
  private Boolean overlapPolygons = null;
  private Boolean splitLinesAtBreaks = null;
  private Boolean splitPolygonsAtBreaks = null;
  private Boolean trimOuterPolygon = null;
  private Double trimPolygonDistance = null;
  /**
   * UNKNOWN marks the units as unset. Only other values are sent.
   */
  private Unit.EsriUnit trimPolygonDistanceUnits = Unit.EsriUnit.UNKNOWN;
  /**
   * This is a primitive, so it has no "unset" state and is always written to the request, as
   * "false" unless changed.
   */
  private boolean returnFacilities = false;
  private Long timeOfDay = null;
  private NATravelDirection travelDirection = NATravelDirection.SERVER_DEFAULT;

  public ServiceAreaParameters() {
  }

  /**
   * Specifies the facilities.
   *
   * @return the facilities
   */
  public NAFeatures getFacilities() {
    return facilities;
  }

  /**
   * Sets the facilities.
   *
   * @param facilities the facilities to set
   */
  public void setFacilities(NAFeatures facilities) {
    this.facilities = facilities;
  }

  /**
   * @return the defaultBreaks
   */
  public Double[] getDefaultBreaks() {
    return defaultBreaks;
  }

  /**
   * Specifies one or a comma-separated list of default breaks.
   *
   * @param defaultBreaks the defaultBreaks to set
   */
  public void setDefaultBreaks(Double[] defaultBreaks) {
    this.defaultBreaks = defaultBreaks;
  }

  /**
   * Specifies the sources to exclude from the polygon calculation.
   *
   * @return the excludeSourcesFromPolygons
   */
  public String[] getExcludeSourcesFromPolygons() {
    return excludeSourcesFromPolygons;
  }

  /**
   * Specifies the sources to exclude from the polygon calculation.
   *
   * @param excludeSourcesFromPolygons the excludeSourcesFromPolygons to set
   */
  public void setExcludeSourcesFromPolygons(String[] excludeSourcesFromPolygons) {
    this.excludeSourcesFromPolygons = excludeSourcesFromPolygons;
  }

  /**
   * Specifies whether the polygons of a service area will be merged if their
   * travel time or distance ranges overlap.
   *
   * @return the mergeSimilarPolygonRanges
   */
  public Boolean getMergeSimilarPolygonRanges() {
    return mergeSimilarPolygonRanges;
  }

  /**
   * Specifies whether the polygons of a service area will be merged if their
   * travel time or distance ranges overlap.
   *
   * @param mergeSimilarPolygonRanges the mergeSimilarPolygonRanges to set
   */
  public void setMergeSimilarPolygonRanges(Boolean mergeSimilarPolygonRanges) {
    this.mergeSimilarPolygonRanges = mergeSimilarPolygonRanges;
  }

  /**
   * Specifies the type of polygon (generalization) to be returned.
   *
   * @return the outputPolygons values
   */
  public NAOutputPolygon getOutputPolygons() {
    return outputPolygons;
  }

  /**
   * Specifies the type of polygon (generalization) to be returned.
   *
   * @param outputPolygons the outputPolygons to set
   */
  public void setOutputPolygons(NAOutputPolygon outputPolygons) {
    this.outputPolygons = outputPolygons;
  }

  /**
   * Specifies whether or not overlapping service areas for multiple facilities will be returned.
   *
   * @return the overlapLines
   */
  public Boolean getOverlapLines() {
    return overlapLines;
  }

  /**
   * Specifies whether or not overlapping service areas for multiple facilities will be returned.
   *
   * @param overlapLines the overlapLines to set
   */
  public void setOverlapLines(Boolean overlapLines) {
    this.overlapLines = overlapLines;
  }

  /**
   * Specifies whether or not overlapping service area polygons for multiple
   * facilities will be returned.
   *
   * @return the overlapPolygons
   */
  public Boolean getOverlapPolygons() {
    return overlapPolygons;
  }

  /**
   * Specifies whether or not overlapping service area polygons for multiple
   * facilities will be returned.
   *
   * @param overlapPolygons the overlapPolygons to set
   */
  public void setOverlapPolygons(Boolean overlapPolygons) {
    this.overlapPolygons = overlapPolygons;
  }

  /**
   * Specifies whether the lines of a service area will be split at breaks.
   *
   * @return the splitLinesAtBreaks
   */
  public Boolean getSplitLinesAtBreaks() {
    return splitLinesAtBreaks;
  }

  /**
   * Specifies whether the lines of a service area will be split at breaks.
   *
   * @param splitLinesAtBreaks the splitLinesAtBreaks to set
   */
  public void setSplitLinesAtBreaks(Boolean splitLinesAtBreaks) {
    this.splitLinesAtBreaks = splitLinesAtBreaks;
  }

  /**
   * Specifies whether the service area polygon will be split at breaks.
   *
   * @return the splitPolygonsAtBreaks
   */
  public Boolean getSplitPolygonsAtBreaks() {
    return splitPolygonsAtBreaks;
  }

  /**
   * Specifies whether the service area polygon will be split at breaks.
   *
   * @param splitPolygonsAtBreaks the splitPolygonsAtBreaks to set
   */
  public void setSplitPolygonsAtBreaks(Boolean splitPolygonsAtBreaks) {
    this.splitPolygonsAtBreaks = splitPolygonsAtBreaks;
  }

  /**
   * Specifies whether the outer polygon will be trimmed.
   *
   * @return the trimOuterPolygon
   */
  public Boolean getTrimOuterPolygon() {
    return trimOuterPolygon;
  }

  /**
   * Specifies whether the outer polygon will be trimmed.
   *
   * @param trimOuterPolygon the trimOuterPolygon to set
   */
  public void setTrimOuterPolygon(Boolean trimOuterPolygon) {
    this.trimOuterPolygon = trimOuterPolygon;
  }

  /**
   * Specifies the distance that will be used to clip the outermost polygon.
   *
   * @return the trimPolygonDistance
   */
  public Double getTrimPolygonDistance() {
    return trimPolygonDistance;
  }

  /**
   * Specifies the distance that will be used to clip the outermost polygon.
   *
   * @param trimPolygonDistance the trimPolygonDistance to set
   */
  public void setTrimPolygonDistance(Double trimPolygonDistance) {
    this.trimPolygonDistance = trimPolygonDistance;
  }

  /**
   * Specifies the units of the trimPolygonDistance.
   *
   * @return the trimPolygonDistanceUnits
   */
  public Unit.EsriUnit getTrimPolygonDistanceUnits() {
    return trimPolygonDistanceUnits;
  }

  /**
   * Specifies the units of the trimPolygonDistance.
   *
   * @param trimPolygonDistanceUnits the trimPolygonDistanceUnits to set
   */
  public void setTrimPolygonDistanceUnits(Unit.EsriUnit trimPolygonDistanceUnits) {
    this.trimPolygonDistanceUnits = trimPolygonDistanceUnits;
  }

  /**
   * if true, the input facilities will be appended to the facilities output parameter. The default
   * is false.
   *
   * @return the returnFacilities
   */
  public boolean isReturnFacilities() {
    return returnFacilities;
  }

  /**
   * if true, the input facilities will be appended to the facilities output parameter. The default
   * is false.
   *
   * @param returnFacilities the returnFacilities to set
   */
  public void setReturnFacilities(boolean returnFacilities) {
    this.returnFacilities = returnFacilities;
  }

  /**
   * Associate the calculation with a specific date and time by specifying the timeOfDay parameter.
   *
   * @return the timeOfDay
   */
  public Long getTimeOfDay() {
    return timeOfDay;
  }

  /**
   * Associate the calculation with a specific date and time by specifying the timeOfDay parameter.
   *
   * @param timeOfDay the timeOfDay to set
   */
  public void setTimeOfDay(Long timeOfDay) {
    this.timeOfDay = timeOfDay;
  }

  /**
   * Specifies whether travel direction is toward the facility or away from it.
   *
   * @return the travelDirection
   */
  public NATravelDirection getTravelDirection() {
    return travelDirection;
  }

  /**
   * Specifies whether travel direction is toward the facility or away from it.
   *
   * @param travelDirection the travelDirection to set
   */
  public void setTravelDirection(NATravelDirection travelDirection) {
    this.travelDirection = travelDirection;
  }


  /**
   * Adds the service-area parameters after the common ones. The cast requires
   * getCommonRequestParams to return a LinkedHashMap, or it throws ClassCastException. Insertion
   * order keeps the common parameters first.
   */
  @Override
  public Map generateRequestParams() {
    // Get params common to all network service tasks.
    HashMap map = (LinkedHashMap) getCommonRequestParams();

    // Put the ServiceAreaParameters-specific params.
    if (outputLines == NAOutputLine.STRAIGHT) {
      // outputLines is inherited from the common parameters. STRAIGHT is rejected before anything
      // is added for this task, so no partly built map escapes.
      throw new IllegalArgumentException("Service Area Task does not support straight output lines.");
    }

    // SERVER_DEFAULT is left out so the server chooses the line type.
    if (outputLines != null && outputLines != NAOutputLine.SERVER_DEFAULT) {
      map.put("outputLines", outputLines.toString());
    }

    if (facilities != null) {
      map.put("facilities", facilities.toJson());
    }

    if (defaultBreaks != null) {
      // All breaks go out as one parameter value with the numbers separated by commas, not as
      // repeated parameters.
      map.put("defaultBreaks", StringUtil.join(defaultBreaks, ","));
    }

    if (excludeSourcesFromPolygons != null) {
      map.put("excludeSourcesFromPolygons", StringUtil.join(excludeSourcesFromPolygons, ","));
    }

    if (mergeSimilarPolygonRanges != null) {
      map.put("mergeSimilarPolygonRanges", mergeSimilarPolygonRanges.toString());
    }

    if (outputPolygons != null && outputPolygons != NAOutputPolygon.SERVER_DEFAULT) {
      map.put("outputPolygons", outputPolygons.toString());
    }

    if (overlapLines != null) {
      map.put("overlapLines", overlapLines.toString());
    }

    if (overlapPolygons != null) {
      map.put("overlapPolygons", overlapPolygons.toString());
    }

    if (splitLinesAtBreaks != null) {
      map.put("splitLinesAtBreaks", splitLinesAtBreaks.toString());
    }

    if (splitPolygonsAtBreaks != null) {
      map.put("splitPolygonsAtBreaks", splitPolygonsAtBreaks.toString());
    }

    if (trimOuterPolygon != null) {
      map.put("trimOuterPolygon", trimOuterPolygon.toString());
    }

    if (trimPolygonDistance != null) {
      map.put("trimPolygonDistance", trimPolygonDistance.toString());
    }

    // parse can set this field to null from a JSON null, so both null and UNKNOWN count as unset.
    if (trimPolygonDistanceUnits != null && trimPolygonDistanceUnits != Unit.EsriUnit.UNKNOWN) {
      map.put("trimPolygonDistanceUnits", trimPolygonDistanceUnits.toString());
    }

    // Always sent, unlike the optional parameters around it.
    map.put("returnFacilities", Boolean.toString(returnFacilities));

    if (timeOfDay != null) {
      map.put("timeOfDay", timeOfDay.toString());
    }

    if (travelDirection != null && travelDirection != NATravelDirection.SERVER_DEFAULT) {
      map.put("travelDirection", travelDirection.toString());
    }

    return map;
  }

  /**
   * Reads parameters back from JSON. Returns null when the parser is not at the start of an
   * object. A JSON null sets the matching field to null rather than to SERVER_DEFAULT or UNKNOWN.
   * Keys that are not recognised are skipped.
   */
  public static ServiceAreaParameters parse(JsonParser jp) throws Exception {
    ServiceAreaParameters parms = null;
    if (!JsonParserUtil.isObjectStart(jp)) {
      return parms;
    }

    parms = new ServiceAreaParameters();

    // Each branch must leave the parser on the last token of its value, so that this nextToken
    // lands on the next field name or on END_OBJECT.
    while (jp.nextToken() != JsonToken.END_OBJECT) {
      String name = jp.getCurrentName();
      // Moves from the field name to its value. Every branch below reads the current token.
      jp.nextToken();
      if ("impedance".equals(name)) {
        parms.impedance = (jp.getCurrentToken() == JsonToken.VALUE_NULL) ?
            null :
            jp.getText();
      } else if ("restrictions".equals(name)) {
        parms.restrictions = (jp.getCurrentToken() == JsonToken.VALUE_NULL) ?
            null :
            parseStringArray(jp);
      } else if ("restrictUTurns".equals(name)) {
        parms.restrictUTurns = (jp.getCurrentToken() == JsonToken.VALUE_NULL) ?
            null :
            UTurnRestriction.get(jp.getText());
      } else if ("accumulateAttributeNames".equals(name)) {
        parms.accumulateAttributeNames = (jp.getCurrentToken() == JsonToken.VALUE_NULL) ?
            null :
            parseStringArray(jp);
      } else if ("attributeParameterValues".equals(name)) {
        if (jp.getCurrentToken() == JsonToken.VALUE_NULL) {
          parms.attributeParameterValues = null;
          continue;
        }

        // An empty array, or a value that is not an array, leaves the field null rather than set
        // to a zero-length array.
        List apvList = new ArrayList();
        if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
          while (jp.nextToken() != JsonToken.END_ARRAY) {
            AttributeParameterValue val = AttributeParameterValue.fromJson(jp);
            apvList.add(val);
          }
        }

        AttributeParameterValue[] apvArr = new AttributeParameterValue[apvList.size()];
        parms.attributeParameterValues = apvList.isEmpty() ? null : (AttributeParameterValue[]) apvList.toArray(apvArr);
      } else if ("outputSpatialReference".equals(name)) {
        parms.outputSpatialReference = (jp.getCurrentToken() == JsonToken.VALUE_NULL) ?
            null :
            SpatialReference.fromJson(jp);
      } else if ("useHierarchy".equals(name)) {
        parms.useHierarchy = (jp.getCurrentToken() == JsonToken.VALUE_NULL) ?
            null :
            jp.getBooleanValue();
      } else if ("outputLineType".equals(name)) {
        // Both "outputLineType" and "outputLines" fill the same field. If both appear, the later
        // key in the JSON wins.
        parms.outputLines = (jp.getCurrentToken() == JsonToken.VALUE_NULL) ?
            null :
            NAOutputLine.get(jp.getText());
      } else if ("defaultBreaks".equals(name)) {
        parms.defaultBreaks = (jp.getCurrentToken() == JsonToken.VALUE_NULL) ?
            null :
            parseDoubleArray(jp);
      } else if ("excludeSourcesFromPolygons".equals(name)) {
        parms.excludeSourcesFromPolygons = (jp.getCurrentToken() == JsonToken.VALUE_NULL) ?
            null :
            parseStringArray(jp);
      } else if ("mergeSimilarPolygonRanges".equals(name)) {
        parms.mergeSimilarPolygonRanges = (jp.getCurrentToken() == JsonToken.VALUE_NULL) ?
            null :
            jp.getBooleanValue();
      } else if ("outputLines".equals(name)) {
        parms.outputLines = (jp.getCurrentToken() == JsonToken.VALUE_NULL) ?
            null :
            NAOutputLine.get(jp.getText());
      } else if ("outputPolygons".equals(name)) {
        parms.outputPolygons = (jp.getCurrentToken() == JsonToken.VALUE_NULL) ?
            null :
            NAOutputPolygon.get(jp.getText());
      } else if ("overlapLines".equals(name)) {
        parms.overlapLines = (jp.getCurrentToken() == JsonToken.VALUE_NULL) ?
            null :
            jp.getBooleanValue();
      } else if ("overlapPolygons".equals(name)) {
        parms.overlapPolygons = (jp.getCurrentToken() == JsonToken.VALUE_NULL) ?
            null :
            jp.getBooleanValue();
      } else if ("splitLinesAtBreaks".equals(name)) {
        parms.splitLinesAtBreaks = (jp.getCurrentToken() == JsonToken.VALUE_NULL) ?
            null :
            jp.getBooleanValue();
      } else if ("splitPolygonsAtBreaks".equals(name)) {
        parms.splitPolygonsAtBreaks = (jp.getCurrentToken() == JsonToken.VALUE_NULL) ?
            null :
            jp.getBooleanValue();
      } else if ("trimOuterPolygon".equals(name)) {
        parms.trimOuterPolygon = (jp.getCurrentToken() == JsonToken.VALUE_NULL) ?
            null :
            jp.getBooleanValue();
      } else if ("trimPolygonDistance".equals(name)) {
        parms.trimPolygonDistance = (jp.getCurrentToken() == JsonToken.VALUE_NULL) ?
            null :
            jp.getDoubleValue();
      } else if ("trimPolygonDistanceUnits".equals(name)) {
        parms.trimPolygonDistanceUnits = (jp.getCurrentToken() == JsonToken.VALUE_NULL) ?
            null :
            Unit.EsriUnit.get(jp.getText());
      } else if ("travelDirection".equals(name)) {
        parms.travelDirection = (jp.getCurrentToken() == JsonToken.VALUE_NULL) ?
            null :
            NATravelDirection.get(jp.getText());
      } else if ("timeOfDay".equals(name)) {
        parms.timeOfDay = (jp.getCurrentToken() == JsonToken.VALUE_NULL) ?
            null :
            jp.getLongValue();
      } else {
        // Skips a nested object or array under an unknown key. For a scalar value this does
        // nothing, and the loop moves on.
        jp.skipChildren();
      }
    }
    return parms;
  }

}
