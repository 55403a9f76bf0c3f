/*
 * Fetches a map service's legend from its /legend endpoint and attaches the decoded swatches to
 * the ArcGISLayerInfo objects given at construction. loadLegends indexes the infos by layer id and
 * streams the JSON response. It decodes each entry's imageData bytes into a Bitmap paired with its
 * label, then calls setLegend on the info whose id matches that layer's layerId. It returns true
 * when the response was read or there was nothing to load, and false when the response does not
 * start as a JSON object.
 */
package com.esri.core.internal.legend;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.esri.android.map.ags.ArcGISLayerInfo;
import com.esri.core.internal.io.handler.RequestHandler;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.Legend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class LayerLegendTask extends ServiceTask {

  private static final long serialVersionUID = 1L;

  private ArcGISLayerInfo[] layerInfos;

  public LayerLegendTask(ArcGISLayerInfo[] layerInfos, String serviceURL,
      UserCredentials userCredentials) {
    this(layerInfos, serviceURL, userCredentials, null);
  }

  /**
   * ServiceTask gets no parameters object, because the request URL is built directly from
   * serviceURL in loadLegends.
   */
  public LayerLegendTask(ArcGISLayerInfo[] layerInfos, String serviceURL,
      UserCredentials userCredentials, TaskListener taskListener) {
    super(null, serviceURL, userCredentials, taskListener);
    this.layerInfos = layerInfos;
  }

  @Override
  public Object execute() throws java.io.IOException {
    return loadLegends();
  }

  public Boolean loadLegends() throws java.io.IOException {
    // With nothing to attach legends to, no request is sent and the load counts as successful.
    if (this.layerInfos == null || this.layerInfos.length == 0) {
      return true;
    }

    // Index the layer infos by their layer id.
    Map<Integer, ArcGISLayerInfo> layerInfoMap = new HashMap<Integer, ArcGISLayerInfo>();
    for (ArcGISLayerInfo layerInfo : layerInfos) {
      if (layerInfo != null) {
        // Null entries are skipped, and if two infos share an id, the later one wins.
        layerInfoMap.put(layerInfo.getId(), layerInfo);
      }
    }

    JsonParser jsonParser = RequestHandler.requestJson(serviceURL + "/legend", null,
        getServiceCredentials());
    if (!JsonUtil.isObjectStart(jsonParser)) {
      // The parser is closed before returning false so the response stream is not left open.
      jsonParser.close();
      return false;
    }

    BitmapFactory.Options options = new BitmapFactory.Options();
    // Lets Android's BitmapFactory reclaim the decoded pixel memory of legend images under memory
    // pressure.
    options.inPurgeable = true;

    String fieldName = null;
    // Holds the layerId of the current layer object, where -1 means none seen. Legends attach only
    // when layerId comes before legend within the object.
    int layerId = -1;
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      if ("layers".equals(fieldName)
          && jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
          while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
            // A new list is made for each field, so the list passed to setLegend holds only the
            // entries of that one legend array.
            List<Legend> legendList = new ArrayList<Legend>();
            fieldName = jsonParser.getCurrentName();
            jsonParser.nextToken();

            if ("layerId".equals(fieldName)) {
              layerId = jsonParser.getIntValue();
              continue;
            }

            if ("legend".equals(fieldName)) {
              if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
                while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
                  String label = null;
                  byte[] imageData = null;
                  while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
                    fieldName = jsonParser.getCurrentName();
                    jsonParser.nextToken();
                    if ("label".equals(fieldName)) {
                      label = jsonParser.getText();
                    } else if ("imageData".equals(fieldName)) {
                      imageData = jsonParser.getBinaryValue();
                    } else {
                      jsonParser.skipChildren();
                    }
                  }
                  // Entries without a label or image data are dropped. If decodeByteArray cannot
                  // decode the bytes, the Legend receives a null bitmap.
                  if (label != null && imageData != null) {
                    Bitmap bmp = BitmapFactory.decodeByteArray(imageData, 0,
                        imageData.length, options);
                    legendList.add(new Legend(bmp, label));
                  }
                }

                // Find the layer's ID and add the legends
                if (layerId >= 0) {
                  ArcGISLayerInfo layerInfo = layerInfoMap.get(layerId);
                  if (layerInfo != null) {
                    layerInfo.setLegend(legendList);
                  }
                }

                // Reset layer id for next layer
                layerId = -1;
              }
            } else {
              // Fields other than layerId and legend are skipped whole.
              jsonParser.skipChildren();
            }
          }
        }
      }
    }
    jsonParser.close();
    return true;
  }
}
