package com.esri.core.internal.tasks.features;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An Iterator for a given ArrayList of Features
 */
class FeatureIterator implements Iterator {

    private ArrayList features = null;
    /**
     * Index of the next feature to return. It advances only after a successful get.
     */
    AtomicInteger position = new AtomicInteger(0);

    /**
     * Constructs a new FeatureIterator to iterate over the given Features
     *
     * @param features		An ArrayList of Features for the iterator to walk over
     */
    public FeatureIterator(ArrayList features) {

        // the features must not be null
        if (features == null) throw new RuntimeException("features cannot be null");
        this.features = features;
    }

    public int size() {

        return features.size();
    }

    @Override
    public Object next() {

        return nextFeature();
    }

    @Override
    public boolean hasNext() {

        // Compares against the list's current size, so features added to the shared list after
        // construction are also visited.
        return (position.get() < size());
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }


    /**
     * Returns the map at the current position and advances. At or past the end, the get throws,
     * position is unchanged and NoSuchElementException is thrown.
     */
    public Map nextFeature() {

        Map feature = null;
        try {
            feature = (Map)features.get(position.get());
            position.incrementAndGet();
        } catch (Exception e) {
            throw new NoSuchElementException();
        }

        return feature;
    }
}
