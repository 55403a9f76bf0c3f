package com.esri.core.internal.tasks.features;

import com.esri.core.map.FeatureResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Result backed by a list of attribute maps. The list is held as given, not copied, so later
 * changes to it show in iteration and in the count.
 */
public class FeatureListResult extends FeatureResult {

    private ArrayList features = null;

    /**
     * Constructs a new FeatureListResult holding the given features and fields
     *
     * @param features		An ArrayList of feature attribute maps
     * @param fields		The fields of the features
     * @param exceededTransferLimit	Whether the service exceeded its transfer limit
     */
    public FeatureListResult(ArrayList features , ArrayList fields , boolean exceededTransferLimit) {

        this.features = features;
        setFields(fields);
        setExceededTransferLimit(exceededTransferLimit);
    }

    @Override
    public Iterator iterator()
    {
        // Each call returns a new iterator that starts at the first feature.
        return new FeatureIterator(features);
    }
    @Override
    public long featureCount()
    {
        return features.size();
    }
    void updateFields(List fields)
    {
        setFields(fields);
    }
}
