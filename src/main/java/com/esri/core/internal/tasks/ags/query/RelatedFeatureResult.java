/*
 * Wraps the related features of one record group with the shared field list so they can be read as
 * a FeatureResult. Each call to iterator returns a fresh RelatedFeatureIterator starting at the
 * first feature; the longer constructors chain to the two-argument one and add display field,
 * object id field and transfer-limit settings.
 */
package com.esri.core.internal.tasks.ags.query;

import com.esri.core.map.FeatureResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RelatedFeatureResult extends FeatureResult {
  private ArrayList features = null;

  RelatedFeatureResult(ArrayList features, List fields) {
    this.features = features;
    setFields(fields);
  }

  RelatedFeatureResult(ArrayList features, String displayFieldName,
                       String objectIdFieldName, ArrayList fields) {
    this(features, fields);
    setDisplayFieldName(displayFieldName);
    setObjectIdFieldName(objectIdFieldName);
  }

  RelatedFeatureResult(ArrayList features,
                       String displayFieldName,
                       String objectIdFieldName,
                       ArrayList fields,
                       boolean exceededTransferLimit) {
    this(features, displayFieldName, objectIdFieldName, fields);
    setExceededTransferLimit(exceededTransferLimit);
  }

  @Override
  public Iterator iterator() {
    // A null feature list makes the iterator constructor throw a RuntimeException.
    return new RelatedFeatureIterator(this.features);
  }

  /**
   * Retrieve the size of result set
   *
   * @return the number of features in the result
   */
  @Override
  public long featureCount() {
    return this.features.size();
  }
}
