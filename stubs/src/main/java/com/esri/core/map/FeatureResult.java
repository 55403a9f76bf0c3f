// Stand-in for the map SDK's FeatureResult: the fields and features of a query reply.
package com.esri.core.map;

import java.util.Iterator;
import java.util.List;

public abstract class FeatureResult {

    private List fields;
    private String displayFieldName;
    private String objectIdFieldName;
    private boolean exceededTransferLimit;

    public List getFields() {
        return fields;
    }

    public void setFields(List fields) {
        this.fields = fields;
    }

    public String getDisplayFieldName() {
        return displayFieldName;
    }

    public void setDisplayFieldName(String displayFieldName) {
        this.displayFieldName = displayFieldName;
    }

    public String getObjectIdFieldName() {
        return objectIdFieldName;
    }

    public void setObjectIdFieldName(String objectIdFieldName) {
        this.objectIdFieldName = objectIdFieldName;
    }

    public boolean isExceededTransferLimit() {
        return exceededTransferLimit;
    }

    public void setExceededTransferLimit(boolean exceededTransferLimit) {
        this.exceededTransferLimit = exceededTransferLimit;
    }

    public abstract Iterator iterator();

    public abstract long featureCount();
}
