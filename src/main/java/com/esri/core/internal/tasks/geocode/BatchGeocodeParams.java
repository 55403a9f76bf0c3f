/*
 * Builds the request parameters for geocoding many addresses in one call. Callers fill the public
 * addresses list, where each element is a Map from field name to String value, and optionally
 * outSpatialReference. generateRequestParams turns the list into one JSON text of the form
 * {"records":[{"attributes":{"OBJECTID":n, field:value, ...}}, ...]} and adds the output spatial
 * reference ID when one is set.
 */
package com.esri.core.internal.tasks.geocode;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskParameters;
import com.esri.core.internal.util.JsonUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.JsonGenerator;

public class BatchGeocodeParams extends TaskParameters {

  private static final long serialVersionUID = 1L;

  /**
   * Each element must be a Map with String keys and String values, since toAddressesJson casts
   * both.
   */
  public List addresses;

  public SpatialReference outSpatialReference = null;

  public BatchGeocodeParams() {
  }

  @Override
  public Map generateRequestParams() {
    Map params = new LinkedHashMap();

    // addresses
    params.put("addresses", toAddressesJson());

    // out SR
    if (outSpatialReference != null) {
      // A null output reference leaves "outSR" out of the request.
      params.put("outSR", String.valueOf(outSpatialReference.getID()));
    }

    return params;
  }

  @Override
  public boolean validate() {
    return true;
  }


  private String toAddressesJson() {
    // With no list, the "addresses" parameter is put with a null value.
    if (addresses == null)
      return null;

    StringWriter stringWriter = new StringWriter();
    JsonGenerator jsonGen = JsonUtil.createGenerator(stringWriter);

    try {
      jsonGen.writeStartObject();
      jsonGen.writeArrayFieldStart("records");
      // Counts only records that have no id of their own, so three records where the second
      // carries OBJECTID "7" get 0, 7 and 1.
      int i = 0;
      for (Iterator it = addresses.iterator(); it.hasNext();) {
        Map addressFields = (Map) it.next();
        jsonGen.writeStartObject();
        jsonGen.writeFieldName("attributes");
        jsonGen.writeStartObject();

        // records without an OBJECTID get a running number
        jsonGen.writeFieldName("OBJECTID");
        // The caller's id key may be in any letter case, as the skip below takes it.
        String objectIdKey = "OBJECTID";
        // If several keys match the id in different letter cases, the last one the key set returns
        // wins.
        for (Object key : addressFields.keySet()) {
          if ("OBJECTID".equalsIgnoreCase((String) key)) {
            objectIdKey = (String) key;
          }
        }
        if (!addressFields.containsKey(objectIdKey)) {
          jsonGen.writeNumber(i);
          i++;
        } else {
          String objectID = (String) addressFields.get(objectIdKey);
          // The supplied id must be a String holding a decimal integer; anything else throws
          // NumberFormatException out of this method.
          jsonGen.writeNumber(Integer.parseInt(objectID));
        }

        Set set = addressFields.keySet();
        for (Iterator iterator = set.iterator(); iterator.hasNext();) {
          String key = (String) iterator.next();
          if (!"OBJECTID".equalsIgnoreCase(key)) {
            jsonGen.writeFieldName(key);
            jsonGen.writeString((String) addressFields.get(key));
          }
        }
        jsonGen.writeEndObject();
        jsonGen.writeEndObject();
      }
      jsonGen.writeEndArray();
      jsonGen.writeEndObject();
      jsonGen.close();
      return stringWriter.toString();
    } catch (IOException ioex) {
      // A write failure makes the whole addresses parameter null instead of propagating the
      // exception.
      return null;
    }
  }

}
