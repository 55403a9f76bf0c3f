package com.esri.core.internal.tasks.ags.query;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Read-only iterator over a list of RelatedFeature, with its position held in an AtomicInteger.
 */
class RelatedFeatureIterator implements Iterator {
  private ArrayList features = null;
  AtomicInteger index = new AtomicInteger(0);

  @Override
  public Object next() {
    return nextFeature();
  }

  /**
   * Constructor for RelatedFeatureIterator
   *
   * @param features ArrayList of Feature
   */
  public RelatedFeatureIterator(ArrayList features) {
    if (features == null) {
      throw new RuntimeException("features cannot be null");
    }
    this.features = features;
  }

  /**
   * The size of features
   *
   * @return the size of the ArrayList instance that contains the RelatedFeature
   * list
   */
  public int size() {
    return this.features.size();
  }

  /**
   * The hasNext method is used to determine if continue to iterate on the
   * collection of RelatedFeatures
   *
   * @return true if there are more elements; otherwise, false
   */
  @Override
  public boolean hasNext() {
    return index.get() < this.size();
  }

  /**
   * The nextFeature method is used to get the next RelatedFeature
   *
   * @return the next RelatedFeature; otherwise, NoSuchElementException is thrown
   */
  public RelatedFeature nextFeature() {
    RelatedFeature feature = null;
    // Past the end, get throws, and NoSuchElementException is thrown in its place.
    try {
      // The cast requires every element to be a RelatedFeature.
      feature = (RelatedFeature) features.get(index.get());
      // The index advances only after a successful read, so a failed read leaves the position
      // unchanged.
      index.incrementAndGet();
    } catch (Exception e) {
      throw new NoSuchElementException();
    }

    return feature;
  }

  /**
   * Removal is not supported.
   */
  @Override
  public void remove() {
    throw new UnsupportedOperationException();
  }

}
