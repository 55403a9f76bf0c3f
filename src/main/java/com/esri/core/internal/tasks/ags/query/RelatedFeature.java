package com.esri.core.internal.tasks.ags.query;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonParserUtil;
import com.esri.core.map.Feature;
import com.esri.core.symbol.Symbol;

import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * One record returned by a related-records query. It never carries a symbol, and its spatial
 * reference is the one passed in, not read from the record.
 */
public class RelatedFeature implements Feature {

  /**
   * -1 means no object id was found for the record.
   */
  private long featureId = -1;
  private Map attributes;
  private Geometry geometry;
  private SpatialReference spatialReference;

  public RelatedFeature(long featureId, Map attributes, Geometry geometry,
                        SpatialReference spatialReference) {
    this.featureId = featureId;
    this.attributes = attributes;
    this.geometry = geometry;
    this.spatialReference = spatialReference;
  }

  /**
   * Returns an attribute given a field name
   *
   * @param attributeKey the field name
   * @return the value of the attributeKey <code>String</code>.
   */
  @Override
  public Object getAttributeValue(String attributeKey) {
    if (attributes == null) {
      return null;
    }
    return attributes.get(attributeKey);
  }

  /**
   * Return the attributes
   *
   * @return the Map of key/value pairs for the fields
   */
  @Override
  public Map getAttributes() {
    return attributes;
  }

  /**
   * If featuretable does not have an objectid for the feature, the id will be -1.
   *
   * @return the id of the feature.
   */
  @Override
  public long getId() {
    return featureId;
  }

  /**
   * @return the geometry of the feature
   */
  @Override
  public Geometry getGeometry() {
    return geometry;
  }

  @Override
  public SpatialReference getSpatialReference() {
    return spatialReference;
  }

  @Override
  public Symbol getSymbol() {
    return null;
  }

  /**
   * Parse a related record from json response.
   *
   * @param parser            The JsonParser instance, positioned at the beginning of the
   *                          related record object.
   * @param featureSR         The spatial reference instance associated with the
   *                          feature geometry
   * @param objectIdFieldName The name of the objectid field, derived from the
   *                          field properties extracted from the 'fields' object
   * @return the parsed related record.
   * @throws JsonParseException
   */
  static RelatedFeature parse(JsonParser parser, SpatialReference featureSR,
                              String objectIdFieldName) throws java.io.IOException {
    // The parser must sit on the record's START_OBJECT. Reading stops at the matching END_OBJECT.
    Geometry geometry = null;
    long objectId = -1;
    Map attributes = null;

    while (parser.nextToken() != JsonToken.END_OBJECT) {
      String name = parser.getCurrentName();
      parser.nextToken();
      if ("geometry".equals(name)) {
        // Only the geometry of the parsed graphic is kept. Its spatial reference comes from
        // featureSR.
        geometry = JsonParserUtil.parseGraphic(parser).getGeometry();
      } else if ("attributes".equals(name)) {
        attributes = new LinkedHashMap();
        JsonParserUtil.parseAttributes(parser, attributes);
        // Without a known objectid field name, the id stays -1 even when the attributes hold one.
        if (objectIdFieldName != null) {
          Object value = attributes.get(objectIdFieldName);
          if (value != null) {
            // The attribute value must be an Integer. The cast unboxes it, and the int is widened
            // to long.
            objectId = (int) value;
          }
        }
      } else {
        parser.skipChildren();
      }
    }
    return new RelatedFeature(objectId, attributes, geometry, featureSR);
  }
}
