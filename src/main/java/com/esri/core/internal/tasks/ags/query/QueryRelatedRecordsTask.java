/*
 * Sends a queryRelatedRecords request and turns the JSON reply into a map from each source object
 * id to the related features found for it. query builds the URL from serviceURL, takes the request
 * parameters from the actionInput parameters object and hands the resulting stream parser to
 * parseResult, closing it afterwards. parseResult walks the top-level members once, and the
 * spatial reference, field list and object id field name it collects are shared by every record
 * group parsed after them.
 */
package com.esri.core.internal.tasks.ags.query;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonParserUtil;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.Field;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class QueryRelatedRecordsTask extends ServiceTask {

  private static final long serialVersionUID = 1L;

  public QueryRelatedRecordsTask(QueryRelatedRecordsParameters parameters,
                                 String serviceURL,
                                 UserCredentials serviceCredentials) {
    super(parameters, serviceURL, serviceCredentials);
  }

  public QueryRelatedRecordsTask(
      QueryRelatedRecordsParameters parameters,
      String serviceURL,
      UserCredentials serviceCredentials,
      TaskListener taskListener
  ) {
    super(parameters, serviceURL, serviceCredentials, taskListener);
  }

  @Override
  public Object execute() throws Exception {
    return query();
  }

  /**
   * Performs a query operation using the values set in the actionInput property.
   *
   * @return Map of object id to RelatedFeatureResult
   * @throws JsonParseException
   */
  public Map query() throws Exception {
    JsonParser jp = null;

    // Send request and process
    try {
      // The request goes to serviceURL followed by /queryRelatedRecords, with the map built by the
      // parameters object and the task's credentials.
      jp = JsonRequestHandler.request(serviceURL + "/queryRelatedRecords",
          actionInput.generateRequestParams(),
          getServiceCredentials());

      return parseResult(jp);
    } finally {
      // Close the JsonParser
      if (jp != null) {
        // Closing in finally releases the parser whether parseResult returns or throws; jp stays
        // null if the request itself failed.
        jp.close();
      }
    }
  }

  /**
   * Parse the queryRelatedRecords json response.
   *
   * @param jp The JsonParser instance, positioned at the beginning of the response object.
   * @return Map of object id to RelatedFeatureResult; null if the response is not an object
   * @throws JsonParseException
   */
  public final static Map parseResult(JsonParser jp) throws Exception {
    Map parsedRelatedRecordsResult = null;
    // parse the featureResult
    if (!JsonParserUtil.isObjectStart(jp)) {
      // Null rather than an empty map marks a response that is not a JSON object.
      return parsedRelatedRecordsResult;
    }

    parsedRelatedRecordsResult = new HashMap();
    String objectIdFieldName = null;
    SpatialReference sr = null;
    List fields = null;

    // Each pass starts on a member name; nextToken then moves onto its value, and unknown members
    // are skipped whole so nested arrays or objects don't derail the loop.
    while (jp.nextToken() != JsonToken.END_OBJECT) {
      String name = jp.getCurrentName();
      jp.nextToken();
      if ("spatialReference".equals(name)) {
        sr = SpatialReference.fromJson(jp);
      } else if ("fields".equals(name)) {
        if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
          fields = new ArrayList();
          while (jp.nextToken() != JsonToken.END_ARRAY) {
            Field field = Field.fromJson(jp);
            // field type of the object id field
            if (field.getFieldType() == 80) {
              // If several fields have this type, the last one listed wins.
              objectIdFieldName = field.getName();
            }
            fields.add(field);
          }
        }
      } else if ("relatedRecordGroups".equals(name)) {
        // sr, objectIdFieldName and fields hold only what was parsed earlier in the stream; if
        // spatialReference or fields comes after relatedRecordGroups, these features are built
        // with null for them.
        if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
          RelatedFeatureResult relatedFeatureResult = null;
          while (jp.nextToken() != JsonToken.END_ARRAY) {
            long objectId = -1;
            // Reset for each group so a group without relatedRecords maps to null instead of
            // reusing the previous group's result.
            relatedFeatureResult = null;
            while (jp.nextToken() != JsonToken.END_OBJECT) {
              name = jp.getCurrentName();
              jp.nextToken();
              if ("objectId".equals(name)) {
                objectId = jp.getLongValue();
              } else if ("relatedRecords".equals(name)) {
                if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
                  ArrayList features = new ArrayList();
                  while (jp.nextToken() != JsonToken.END_ARRAY) {
                    RelatedFeature feature = RelatedFeature.parse(jp, sr, objectIdFieldName);
                    features.add(feature);
                  }
                  relatedFeatureResult =
                      new RelatedFeatureResult(features, fields);
                }
              } else {
                // Unknown members inside a group are skipped so the inner loop stays at group
                // level.
                jp.skipChildren();
              }
            }

            // Groups without an objectId are dropped, and a repeated objectId replaces the earlier
            // entry; the long key is autoboxed to Long, so lookups need Long keys.
            if (objectId != -1) {
              parsedRelatedRecordsResult.put(objectId, relatedFeatureResult);
            }
          }
        }
      } else {
        jp.skipChildren();
      }
    }
    return parsedRelatedRecordsResult;
  }
}
