// Stand-in for the map SDK's Order: a sort direction, sent in lower case.
package com.esri.core.tasks.query;

public enum Order {
    ASC, DESC
}
