/*
 * Holds the settings of a feature query and turns them into two wire forms. Setters and getters
 * fill plain fields. generateRequestParams builds an ordered map of string values. toJsonString
 * builds a JSON object text from a smaller subset of the same fields. The deprecated legacy
 * setters convert the older order and statistics types into Order and OutStatistics first, so both
 * serializers and equals/hashCode read only one representation.
 */
package com.esri.core.internal.tasks.ags.query;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskParameters;
import com.esri.core.map.DynamicLayerInfo;
import com.esri.core.map.TimeExtent;
import com.esri.core.tasks.SpatialRelationship;
import com.esri.core.tasks.ags.query.OrderByFields;
import com.esri.core.tasks.query.Order;
import com.esri.core.tasks.query.OutStatistics;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Fields left at their defaults are mostly omitted from the output. The exceptions are the boolean
 * flags, which the request map writes every time.
 */
public class QueryParameters extends TaskParameters {

  private static final long serialVersionUID = 1L;
  protected String whereClause;
  String searchText;
  protected Geometry geometry;
  SpatialRelationship spatialRelationship;
  SpatialReference outSpatialReference;
  protected SpatialReference inSpatialReference;
  protected String[] outFields;
  protected long[] objectIds;
  /**
   * Geometry is requested unless turned off; toJsonString writes this flag only when it is false.
   */
  protected boolean returnGeometry = true;
  protected boolean returnIdsOnly = false;       
  /**
   * Only values above zero are sent, so 0.0 or any negative value leaves the key out.
   */
  double maxAllowableOffset = 0.0;
  /**
   * -1 means "no limit" and keeps maxFeatures out of both outputs; any other value, including 0,
   * is sent.
   */
  protected int maxFeatures = -1;
  DynamicLayerInfo dynamicLayerInfo;
  TimeExtent timeExtent;
  /**
   * Keys are field names and values are Order or null; both serializers cast every key to String.
   */
  protected Map orderByFields;
  String[] groupByFields;
  OutStatistics[] outStatistics;
  boolean returnZ=false;
  boolean returnM=false;
  /**
   * Null leaves gdbVersion out of the request; an empty string is still sent.
   */
  String gdbVersion = null;  

  // Rebuilds the reference from its ID or text; a reference with neither is returned unchanged.
  static final SpatialReference resolveSpatialReference(
                                                               SpatialReference sp) {
    SpatialReference copy = sp;
    if (sp != null) {
      // A non-negative ID takes precedence, so a reference carrying both an ID and text is rebuilt
      // from the ID alone and the text is dropped.
      if (sp.getID() >= 0) {
        copy = SpatialReference.create(sp.getID());
      } else if (sp.getText() != null) {
        try {
          copy = SpatialReference.create(sp.getText());
        }
        catch (Exception e) {
          // A text that fails to parse yields null rather than the input reference, after the
          // stack trace is printed.
          e.printStackTrace();
          copy = null;
        }
      }
    }
    return copy;
  }
  
  public int getMaxFeatures() {
    return maxFeatures;
  }

  /**
   * Passing -1 restores the "omit" behaviour described on the field.
   */
  public void setMaxFeatures(int maxFeatures) {
    this.maxFeatures = maxFeatures;
  }
 
  public DynamicLayerInfo getDynamicLayerInfo() {
    return dynamicLayerInfo;
  }

  public void setDynamicLayerInfo(DynamicLayerInfo dynamicLayerInfo) {
    this.dynamicLayerInfo = dynamicLayerInfo;
  }
  
  public boolean hasDynamicLayerInfo() {
    return dynamicLayerInfo != null;
  }
  
  public long[] getObjectIds() {
    return objectIds;
  }

  public void setObjectIds(long[] objectIds) {
    this.objectIds = objectIds;
  }

  public String getWhereClause() {
    return whereClause;
  }

  /**
   * The query-shaping setters return this so calls can be chained; the other setters return void.
   */
  public QueryParameters setWhereClause(String whereClause) {
    this.whereClause = whereClause;
    return this;
  }

  public String getSearchText() {
    return searchText;
  }

  public QueryParameters setSearchText(String text) {
    searchText = text;
    return this;
  }

  public double getMaxAllowableOffset() {
    return maxAllowableOffset;
  }

  public void setMaxAllowableOffset(double maxAllowableOffset) {
    this.maxAllowableOffset = maxAllowableOffset;
  }

  public SpatialRelationship getSpatialRelationship() {
    return spatialRelationship;
  }

  public QueryParameters setSpatialRelationship(
                                                       SpatialRelationship spatialRelationship) {
    this.spatialRelationship = spatialRelationship;
    return this;
  }

  public SpatialReference getOutSpatialReference() {
    return outSpatialReference;
  }

  public QueryParameters setOutSpatialReference(
                                                       SpatialReference outSpatialReference) {
    this.outSpatialReference = outSpatialReference;
    return this;
  }

  public boolean isReturnGeometry() {
    return returnGeometry;
  }

  public QueryParameters setReturnGeometry(boolean returnGeometry) {
    this.returnGeometry = returnGeometry;
    return this;
  }

  public boolean isReturnIdsOnly() {
    return returnIdsOnly;
  }

  public QueryParameters setReturnIdsOnly(boolean returnIdsOnly) {
    this.returnIdsOnly = returnIdsOnly;
    return this;
  }
  
  public String[] getOutFields() {
    return outFields;
  }

  public QueryParameters setOutFields(String[] outFields) {
    this.outFields = outFields;
    return this;
  }

  public SpatialReference getInSpatialReference() {
    return inSpatialReference;
  }

  public void setInSpatialReference(SpatialReference inSpatialReference) {
    this.inSpatialReference = inSpatialReference;
  }

  public TimeExtent getTimeExtent() {
    return timeExtent;
  }

  public void setTimeExtent(TimeExtent timeExtent) {
    this.timeExtent = timeExtent;
  }

  @Override
  public Map generateRequestParams() {
    // LinkedHashMap keeps keys in insertion order, so the request parameters come out in the order
    // of the steps below.
    Map main = new LinkedHashMap();

    if (hasDynamicLayerInfo()) {
      // If the layer cannot be turned into JSON, the trace is printed and the key is skipped; the
      // rest of the map is still built.
      try {
        main.put("layer", dynamicLayerInfo.toJson());
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
    }

    // StringUtils.isEmpty treats null and empty text alike, so neither produces a "text" key.
    if(!com.esri.core.internal.util.StringUtils.isEmpty(searchText)) {
      main.put("text", searchText);
    }
    
    if (!com.esri.core.internal.util.StringUtils.isEmpty(whereClause)) {
      main.put("where", whereClause);
    }

    if (geometry != null) {
      try {
        // The geometry is serialized with a null spatial reference; its reference travels
        // separately as inSR, and only when one was set.
        main.put("geometry", GeometryEngine.geometryToJson(null, geometry));

        if (inSpatialReference != null)
          main.put("inSR",
              Integer.toString(inSpatialReference.getID()));

        main.put("geometryType",
            com.esri.core.internal.util.GeometryUtils.getGeometryTypeName(geometry.getType()));
         // By default Spatial Relationship must be Intersects!
         if (spatialRelationship == null) {
        	 main.put("spatialRel", SpatialRelationship.INTERSECTS.getValue());
         } else {
        	 main.put("spatialRel", spatialRelationship.getValue());
         }
      }
      catch (Exception e) {
        // Keys put before the failing call stay in the map. For example, if the type name lookup
        // throws, "geometry" and "inSR" are present without "geometryType" or "spatialRel".
        e.printStackTrace();
      }

    }

    if (outSpatialReference != null) {
      // Only the numeric ID of the output reference is sent, not its text.
      main.put("outSR", String.valueOf(outSpatialReference.getID()));
    }

    if (maxAllowableOffset > 0.0)
      main.put("maxAllowableOffset",
          Double.toString(maxAllowableOffset));

    // Both flags are always written as "true" or "false", whatever their values.
    main.put("returnGeometry", Boolean.toString(returnGeometry));

    main.put("returnIdsOnly", Boolean.toString(returnIdsOnly));     
    
    if (!com.esri.core.internal.util.StringUtils.isEmpty(outFields)) {
      // The field names go through StringUtils.join with a comma separator into one value.
      main.put("outFields",
          com.esri.core.internal.util.StringUtils.join(outFields, ","));
    }

    if (!com.esri.core.internal.util.StringUtils.isEmpty(objectIds)) {
      main.put("objectIds",
          com.esri.core.internal.util.StringUtils.join(objectIds, ","));
    }

    if (timeExtent != null) {
      // The time value is whatever TimeExtent.toString produces.
      main.put("time", timeExtent.toString());
    }

    // Add orderByFields to params
    if (orderByFields != null && !orderByFields.isEmpty()) {
      StringBuilder sb = new StringBuilder();
      Set keys = orderByFields.keySet();
      boolean first = true;
      // Iteration follows the map's own order, so a HashMap such as the one made by
      // setLegacyOrderByFields gives no fixed field order. Empty keys are skipped before any
      // separator is added, so they leave no stray commas.
      for (Iterator it = keys.iterator(); it.hasNext();) {
        String key = (String) it.next();
        if (com.esri.core.internal.util.StringUtils.isEmpty(key)) {
          continue;
        }
        if (first) {
          first = false;
        } else {
          sb.append(',');
        }

        sb.append(key);

        Order order = (Order) orderByFields.get(key);
        if (order != null) {
          // Each field is followed by a space and the lower-cased Order text; a null order leaves
          // the bare field name.
          sb.append(' ').append(order.toString().toLowerCase());
        }
      }

      // If every key was empty, nothing is written, rather than an empty orderByFields value.
      if (sb.length() > 0)
        main.put("orderByFields", sb.toString());
    }
    
    // Group by fields for statistics
    if (!com.esri.core.internal.util.StringUtils.isEmpty(groupByFields)) {
      main.put("groupByFieldsForStatistics", com.esri.core.internal.util.StringUtils.join(groupByFields, ","));
    }
    
    // Output statistics
    if (!com.esri.core.internal.util.StringUtils.isEmpty(outStatistics)) {
      StringBuilder sb = new StringBuilder();
      sb.append('[');
      boolean first = true;
      // Null entries and entries reporting isEmpty are skipped. If every entry is skipped, the
      // value is still sent as "[]", because the emptiness check above looks at the array, not its
      // contents.
      for (OutStatistics os : outStatistics) {
        if (os == null || os.isEmpty()) {
          continue;
        }
        if (first) {
          first = false;
        } else {
          sb.append(',');
        }
        sb.append(os.toJson());
      }
      sb.append(']');
      main.put("outStatistics", sb.toString());
    }
    
    // The Z and M flags are always sent, unlike gdbVersion and maxFeatures below.
    main.put("returnZ", Boolean.toString(returnZ));
    main.put("returnM",Boolean.toString(returnM));
    
    if(gdbVersion!= null){
      main.put("gdbVersion", gdbVersion);
    }    
    if (this.maxFeatures != -1) {
      main.put("maxFeatures", Integer.toString(this.maxFeatures));
    }
    return main;
  }

  /**
   * Compared with generateRequestParams, this leaves out layer, text, maxAllowableOffset, time,
   * returnZ, returnM and gdbVersion. It writes returnGeometry only when false and returnIdsOnly
   * only when true, and it emits inSR, outSR and maxFeatures as unquoted numbers.
   */
  public String toJsonString() {
    StringBuilder sb = new StringBuilder();
    // Every entry is appended with a leading comma; the cleanup at the end removes the first one.
    sb.append("{");
    if (!com.esri.core.internal.util.StringUtils.isEmpty(whereClause)) {
      sb.append(",\"where\":\"" + this.whereClause + "\"");
    }

    if (geometry != null) {
      try {
        // As in generateRequestParams, a failure midway leaves the earlier geometry entries in the
        // text.
        sb.append(",\"geometry\":" + GeometryEngine.geometryToJson(null, geometry));
        if (inSpatialReference != null)        
          sb.append(",\"inSR\":" + Integer.toString(inSpatialReference.getID()));
        sb.append(",\"geometryType\":\"" + com.esri.core.internal.util.GeometryUtils.getGeometryTypeName(geometry.getType()) + "\"");
        sb.append(",\"spatialRel\":\"" + (spatialRelationship == null ? SpatialRelationship.INTERSECTS.getValue() : spatialRelationship.getValue()) + "\"");
      }
      catch (Exception e) {
        e.printStackTrace();
      }

    }

    if (outSpatialReference != null) {
      sb.append(",\"outSR\":" + Integer.toString(outSpatialReference.getID()));
    }

    if (!returnGeometry) {
      sb.append(",\"returnGeometry\":false");
    }

    if (returnIdsOnly) {
      sb.append(",\"returnIdsOnly\":true");      
    }
    
    if (this.maxFeatures != -1) {
      sb.append(",\"maxFeatures\":" + this.maxFeatures);
    }
    
    if (!com.esri.core.internal.util.StringUtils.isEmpty(outFields)) {
      sb.append(",\"outFields\":\"" + com.esri.core.internal.util.StringUtils.join(outFields, ",") + "\""); 
    }

    if (!com.esri.core.internal.util.StringUtils.isEmpty(objectIds)) {
      sb.append(",\"objectIds\":\"" + com.esri.core.internal.util.StringUtils.join(objectIds, ",") + "\"");      
    }

    // Add orderByFields to params
    if (orderByFields != null && !orderByFields.isEmpty()) {
      StringBuilder orderBy = new StringBuilder();
      Set keys = orderByFields.keySet();
      boolean first = true;
      for (Iterator it = keys.iterator(); it.hasNext();) {
        String key = (String) it.next();
        if (com.esri.core.internal.util.StringUtils.isEmpty(key)) {
          continue;
        }
        if (first) {
          first = false;
        } else {
          orderBy.append(',');
        }

        orderBy.append(key);

        Order order = (Order) orderByFields.get(key);
        if (order != null) {
          orderBy.append(' ').append(order.toString().toLowerCase());
        }
      }

      // The same ordering rules as the request map apply; only the result is wrapped in quotes.
      if (orderBy.length() > 0)      
      sb.append(",\"orderByFields\":\"" + orderBy.toString() + "\"");      
    }
    
    // Group by fields for statistics
    if (!com.esri.core.internal.util.StringUtils.isEmpty(groupByFields)) {
      sb.append(",\"groupByFieldsForStatistics\":\"" + com.esri.core.internal.util.StringUtils.join(groupByFields, ",") + "\"");      
    }
    
    // Output statistics
    if (!com.esri.core.internal.util.StringUtils.isEmpty(outStatistics)) {
      StringBuilder statistics = new StringBuilder();
      statistics.append('[');
      boolean first = true;
      for (OutStatistics os : outStatistics) {
        if (os == null || os.isEmpty()) {
          continue;
        }
        if (first) {
          first = false;
        } else {
          statistics.append(',');
        }
        statistics.append(os.toJson());
      }
      statistics.append(']');
      // The statistics array is inserted as raw JSON, not as a quoted string.
      sb.append(",\"outStatistics\":" + statistics.toString());
    }
    sb.append("}");
    // When at least one entry was added, index 1 holds the leading comma. For example, only a
    // where clause x gives {,"where":"x"}, which becomes {"where":"x"}. With no entries the text
    // is {}, length 2, and is left alone.
    if (sb.length()>2) {
      sb.delete(1, 2);
    }
    return sb.toString();
  }

  public Geometry getGeometry() {
    return geometry;
  }

  public void setGeometry(Geometry geometry) {
    this.geometry = geometry;
  }
  
  /**
   * Gets the order by fields.
   *
   * @return the orderByFields a map of field name and order pairs
   */
  public Map getOrderByFields() {
    return orderByFields;
  }
  
  /**
   * Gets the order by fields map in the legacy format.
   * 
   * @return map of field name and order pairs, where order is represented by 
   * {@link OrderByFields} type.  
   * 
   * @see #setOrderByFields(Map)
   * @see #setLegacyOrderByFields(Map)
   */
  @Deprecated
  public Map getLegacyOrderByFields() {
      // A new map is built on every call, so changes to the returned map do not reach this object.
      // Any value other than Order.ASC, including null, reads back as DESC.
      return toOrderByFieldsMap(orderByFields);
  }

  /**
   * Sets the order by fields.
   *
   * @param orderByFields a map of field name and order pairs
   */
  public void setOrderByFields(Map orderByFields) {
    // The map is stored as given, not copied, so later changes by the caller show up in the output
    // and in hashCode.
    this.orderByFields = orderByFields;
  }
  
  /**
   * Sets the order by fields in the legacy format.
   * 
   * @param orderByFields map of field name and order pairs, where order is represented by 
   * {@link OrderByFields} type.
   * 
   * @see #getLegacyOrderByFields()
   * @see #getOrderByFields()
   */
  @Deprecated
  public void setLegacyOrderByFields(Map orderByFields) {
      // Legacy values are converted on entry, so the stored field always holds Order values. The
      // converted map is a HashMap, which drops any insertion order the caller's map had.
      this.orderByFields = toOrderMap(orderByFields);
  }

  /**
   * Gets the group by fields.
   * 
   * @return the fields
   */
  public String[] getGroupByFields() {
    return groupByFields;
  }

  /**
   * Sets the group by fields.
   *
   * @param groupByFields the groupByFields to set
   */
  public void setGroupByFields(String[] groupByFields) {
    this.groupByFields = groupByFields;
  }

  /**
   * Gets the output statistics.
   * 
   * @return the out statistics
   */
  public OutStatistics[] getOutStatistics() {
    return outStatistics;
  }

  /**
   * Sets the out statistics.
   *
   * @param outStatistics the new out statistics
   */
  public void setOutStatistics(OutStatistics[] outStatistics) {
    this.outStatistics = outStatistics;
  }
  
  /**
   * Sets statistics in the legacy format. 
   * 
   * @param outStatistics out statistics
   * 
   * @see #setOutStatistics(OutStatistics[])
   * @see #getOutStatistics()
   */
  @Deprecated
  public void setLegacyOutStatistics(com.esri.core.tasks.ags.query.OutStatistics[] outStatistics) {
      // A null array clears the statistics; each element is rebuilt as a current OutStatistics.
      this.outStatistics = convertOutStatistics(outStatistics);
  }

  @Override
  public boolean validate() {
    // Every combination of settings passes.
    return true;
  }

  public boolean isReturnZ() {
    return returnZ;
  }

  public void setReturnZ(boolean returnZ) {
    this.returnZ = returnZ;
  }

  public boolean isReturnM() {
    return returnM;
  }

  public void setReturnM(boolean returnM) {
    this.returnM = returnM;
  }
  
    public String getGdbVersion() {
      return gdbVersion;
    }

    public void setGdbVersion(String gdbVersion) {
      this.gdbVersion = gdbVersion;
    }
    
    @Override
    public int hashCode() {
        // The standard 31-multiplier scheme over the same fields that equals compares; arrays are
        // hashed by content through Arrays.hashCode.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((timeExtent == null) ? 0 : timeExtent.hashCode());
        result = prime * result + ((dynamicLayerInfo == null) ? 0 : dynamicLayerInfo.hashCode());
        result = prime * result + ((geometry == null) ? 0 : geometry.hashCode());
        result = prime * result + Arrays.hashCode(groupByFields);
        result = prime * result + ((inSpatialReference == null) ? 0 : inSpatialReference.hashCode());
        long temp;
        temp = Double.doubleToLongBits(maxAllowableOffset);
        // Folding the two halves of the bit pattern matches how Double hashes its value,
        // consistent with the doubleToLongBits test in equals.
        result = prime * result + (int) (temp ^ (temp >>> 32));
        result = prime * result + maxFeatures;
        result = prime * result + Arrays.hashCode(objectIds);
        result = prime * result + ((orderByFields == null) ? 0 : orderByFields.hashCode());
        result = prime * result + Arrays.hashCode(outFields);
        result = prime * result
                + ((outSpatialReference == null) ? 0 : outSpatialReference.hashCode());
        result = prime * result + Arrays.hashCode(outStatistics);
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        result = prime * result + (returnGeometry ? 1231 : 1237);
        result = prime * result + (returnIdsOnly ? 1231 : 1237);
        result = prime * result + ((spatialRelationship == null) ? 0 : spatialRelationship.hashCode());
        result = prime * result + ((searchText == null) ? 0 : searchText.hashCode());
        result = prime * result + ((whereClause == null) ? 0 : whereClause.hashCode());
        result = prime * result + (returnZ ? 1231 : 1237);
        result = prime * result + (returnM ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class comparison means a subclass instance never equals a QueryParameters
        // instance, even with identical fields.
        if (getClass() != obj.getClass())
            return false;
        QueryParameters other = (QueryParameters) obj;
        if (timeExtent == null) {
            if (other.timeExtent != null)
                return false;
        } else
            if (!timeExtent.equals(other.timeExtent))
                return false;
        if (dynamicLayerInfo == null) {
            if (other.dynamicLayerInfo != null)
                return false;
        } else
            if (!dynamicLayerInfo.equals(other.dynamicLayerInfo))
                return false;
        if (geometry == null) {
            if (other.geometry != null)
                return false;
        } else
            if (!geometry.equals(other.geometry))
                return false;
        // Arrays are compared element by element, so two separately built arrays with the same
        // contents are equal.
        if (!Arrays.equals(groupByFields, other.groupByFields))
            return false;
        if (inSpatialReference == null) {
            if (other.inSpatialReference != null)
                return false;
        } else
            if (!inSpatialReference.equals(other.inSpatialReference))
                return false;
        // Comparing bit patterns makes NaN equal to NaN, but 0.0 unequal to -0.0.
        if (Double.doubleToLongBits(maxAllowableOffset) != Double.doubleToLongBits(other.maxAllowableOffset))
            return false;
        if (maxFeatures != other.maxFeatures)
            return false;
        if (!Arrays.equals(objectIds, other.objectIds))
            return false;
        if (orderByFields == null) {
            if (other.orderByFields != null)
                return false;
        } else
            if (!orderByFields.equals(other.orderByFields))
                return false;
        if (!Arrays.equals(outFields, other.outFields))
            return false;
        if (outSpatialReference == null) {
            if (other.outSpatialReference != null)
                return false;
        } else
            if (!outSpatialReference.equals(other.outSpatialReference))
                return false;
        if (!Arrays.equals(outStatistics, other.outStatistics))
            return false;
        if (returnGeometry != other.returnGeometry)
            return false;
        if (returnIdsOnly != other.returnIdsOnly)
            return false;
        // The relationship is compared by reference, not with equals.
        if (spatialRelationship != other.spatialRelationship)
            return false;
        if (searchText == null) {
            if (other.searchText != null)
                return false;
        } else
            if (!searchText.equals(other.searchText))
                return false;
        if (whereClause == null) {
            if (other.whereClause != null)
                return false;
        } else
            if (!whereClause.equals(other.whereClause))
                return false;
        if (isReturnZ() != other.returnZ)
            return false;
        if (isReturnM() != other.returnM)
            return false;
        return true;
    }
    
    /**
     * Turns a legacy map into Order values. A null map gives null.
     */
    private Map toOrderMap(Map orderByFields) {
        if (orderByFields == null) {
            return null;
        }
        
        Map<Object, Order> orderMap = new HashMap<Object, Order>();

        Set<Map.Entry> entries = orderByFields.entrySet();
        Order order = null;

        for (Map.Entry entry : entries) {
            // Only OrderByFields.ASC maps to ASC; every other value, null included, becomes DESC.
            order = (entry.getValue() == OrderByFields.ASC) ? Order.ASC :
                    Order.DESC;

            orderMap.put(entry.getKey(), order);
        }

        return orderMap;
    }
    
    /**
     * Reverse of toOrderMap, with the same rule: only Order.ASC maps to ASC and anything else,
     * including null, becomes DESC.
     */
    private Map toOrderByFieldsMap(Map orderMap) {
        if (orderMap == null) {
            return null;
        }
        
        Map<Object, OrderByFields> orderByFields = new HashMap<Object, OrderByFields>();
        
        Set<Map.Entry> entries = orderMap.entrySet();

        for (Map.Entry entry : entries) {
            OrderByFields ob = (entry.getValue() == Order.ASC) ? OrderByFields.ASC : 
                OrderByFields.DESC;
            
            orderByFields.put(entry.getKey(), ob);
        }
        
        return orderByFields;
    }
    
    /**
     * A null input gives null. A null element throws NullPointerException at getType, since each
     * element is read without a check.
     */
    private OutStatistics[] convertOutStatistics(com.esri.core.tasks.ags.query.OutStatistics[] outStatistics) {
        if (outStatistics == null) {
            return null;
        }
        
        OutStatistics[] stats = new OutStatistics[outStatistics.length];
        
        int i = 0;
        for (com.esri.core.tasks.ags.query.OutStatistics ls : outStatistics) {
            // Field names are copied as they are; only the statistic type goes through
            // convertStatisticsType.
            stats[i++] = new OutStatistics(convertStatisticsType(ls.getType()),
                    ls.getOnStatisticField(), ls.getOutStatisticFieldName());
        }
        
        return stats;
    }
    
    /**
     * Maps each legacy statistic type to the current type of the same name. A null type gives
     * null.
     */
    private OutStatistics.Type convertStatisticsType(com.esri.core.tasks.ags.query.OutStatistics.Type t) {
        OutStatistics.Type converted = null;
        
        if (t != null) {
            switch (t) {
            case AVG:
                converted = OutStatistics.Type.AVG;
                break;
            case COUNT:
                converted = OutStatistics.Type.COUNT;
                break;
            case MAX:
                converted = OutStatistics.Type.MAX;
                break;
            case MIN:
                converted = OutStatistics.Type.MIN;
                break;
            case STDDEV:
                converted = OutStatistics.Type.STDDEV;
                break;
            case SUM:
                converted = OutStatistics.Type.SUM;
                break;
            case VAR:
                converted = OutStatistics.Type.VAR;
                break;
            // Any constant not listed above also leaves the result null.
            default:
                break;
            }
        }
        
        return converted;
    }
 }
