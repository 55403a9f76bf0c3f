/*
 * Holds the inputs of a related-records query and turns them into either a request parameter map
 * or a compact JSON string. Fields start at marker values (null arrays and strings, relationshipId
 * -1, maxAllowableOffset NaN), and both generateRequestParams and toJson skip a field still at its
 * marker, so only values the caller set are sent. toJson writes a subset: object ids, out fields,
 * relationship id, a false returnGeometry and the definition expression under the key "where".
 * setObjectIds and setOutFields keep the caller's array reference, so changing that array later
 * changes what is serialized.
 */
package com.esri.core.internal.tasks.ags.query;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskParameters;
import com.esri.core.internal.util.StringUtil;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class QueryRelatedRecordsParameters extends TaskParameters {

  public QueryRelatedRecordsParameters() {
    super();
  }

  private static final long serialVersionUID = 1L;

  protected long[] objectIds = null;
  /**
   * -1 means unset; both serializers write the id only when it is 0 or more.
   */
  protected int relationshipId = -1;
  protected String[] outFields = null;
  /**
   * NaN marks the offset as unset; generateRequestParams omits it until a number is set, and
   * toJson never writes it.
   */
  double maxAllowableOffset = Double.NaN;
  SpatialReference outSR = null;
  protected boolean returnGeometry = true;
  protected String definitionExpression = null;
  boolean returnZ = false;
  boolean returnM = false;
  private String gdbVersion = null;

  public long[] getObjectIds() {
    return objectIds;
  }

  public void setObjectIds(long[] objectIds) {
    this.objectIds = objectIds;
  }

  public int getRelationshipId() {
    return relationshipId;
  }

  public void setRelationshipId(int relationshipId) {
    this.relationshipId = relationshipId;
  }

  public String[] getOutFields() {
    return outFields;
  }

  public void setOutFields(String[] outFields) {
    this.outFields = outFields;
  }

  public double getMaxAllowableOffset() {
    return maxAllowableOffset;
  }

  public void setMaxAllowableOffset(double maxAllowableOffset) {
    this.maxAllowableOffset = maxAllowableOffset;
  }

  public SpatialReference getOutSR() {
    return outSR;
  }

  public void setOutSR(SpatialReference outSR) {
    this.outSR = outSR;
  }

  public boolean isReturnGeometry() {
    return returnGeometry;
  }

  public void setReturnGeometry(boolean returnGeometry) {
    this.returnGeometry = returnGeometry;
  }

  public String getDefinitionExpression() {
    return definitionExpression;
  }

  public void setDefinitionExpression(String definitionExpression) {
    this.definitionExpression = definitionExpression;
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
  public boolean validate() {
    // Accepts every combination, including no object ids and relationshipId -1; such values are
    // simply left out of the request.
    return true;
  }

  @Override
  public Map generateRequestParams() {
    // The LinkedHashMap keeps insertion order, so parameters come out in the order they are put
    // below, for example objectIds before outFields.
    HashMap params = new LinkedHashMap();

    if (objectIds != null && objectIds.length > 0) {
      params.put("objectIds", StringUtil.join(objectIds, ","));
    }

    if (outFields != null && outFields.length > 0) {
      params.put("outFields", StringUtil.join(outFields, ","));
    }

    if (relationshipId >= 0) {
      params.put("relationshipId", Integer.toString(relationshipId));
    }

    // returnGeometry is sent in every request, true by default, whereas returnZ and returnM are
    // sent only when true.
    params.put("returnGeometry", Boolean.toString(returnGeometry));

    if (!Double.isNaN(maxAllowableOffset)) {
      params.put("maxAllowableOffset", Double.toString(maxAllowableOffset));
    }

    if (outSR != null) {
      // Only the numeric ID of the spatial reference is sent, as a decimal string.
      params.put("outSR", Integer.toString(outSR.getID()));
    }

    // A blank or whitespace-only expression is left out, but a non-blank one is sent untrimmed.
    if (definitionExpression != null && definitionExpression.trim().length() > 0) {
      params.put("definitionExpression", definitionExpression);
    }

    if (gdbVersion != null && gdbVersion.length() > 0) {
      params.put("gdbVersion", gdbVersion);
    }

    if (returnZ) {
      params.put("returnZ", Boolean.toString(returnZ));
    }

    if (returnM) {
      params.put("returnM", Boolean.toString(returnM));
    }

    return params;
  }


  public String toJson() {
    StringBuilder json = new StringBuilder();

    json.append("{");

    if (objectIds != null && objectIds.length > 0) {
      json.append(",\"objectIds\":\"" + StringUtil.join(objectIds, ",") + "\"");
    }

    if (outFields != null && outFields.length > 0) {
      json.append(",\"outFields\":\"" + StringUtil.join(outFields, ",") + "\"");
    }

    if (relationshipId >= 0) {
      json.append(",\"relationshipId\":" + Integer.toString(relationshipId));
    }

    if (!returnGeometry) {
      json.append(",\"returnGeometry\":false");
    }

    if (definitionExpression != null && definitionExpression.trim().length() > 0) {
      // Backslashes are doubled before quotes are escaped; in the other order the backslash added
      // before each quote would itself be doubled, turning a"b into a\\"b, which ends the JSON
      // string early, instead of the correct a\"b.
      json.append(",\"where\":\"" + definitionExpression.replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
    }
    json.append("}");

    // drop the leading comma after "{"
    if (json.length() > 2) {
      // Every member is appended with a leading comma, so the one at index 1 is removed:
      // {,"relationshipId":3} becomes {"relationshipId":3}, while an empty {} has length 2 and is
      // kept.
      json.delete(1, 2);
    }

    return json.toString();
  }

}
