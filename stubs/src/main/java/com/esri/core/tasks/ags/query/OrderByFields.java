// Stand-in for the map SDK's legacy OrderByFields: a sort direction.
package com.esri.core.tasks.ags.query;

public enum OrderByFields {
    ASC, DESC
}
