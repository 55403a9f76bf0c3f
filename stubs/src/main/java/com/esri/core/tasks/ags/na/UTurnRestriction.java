// Stand-in for the map SDK's UTurnRestriction: where a route may turn back, with its REST name.
package com.esri.core.tasks.ags.na;

public enum UTurnRestriction {
    SERVER_DEFAULT(null), ALLOW_BACKTRACK("esriNFSBAllowBacktrack"),
    AT_DEAD_ENDS_ONLY("esriNFSBAtDeadEndsOnly"), NO_BACKTRACK("esriNFSBNoBacktrack"),
    AT_DEAD_ENDS_AND_INTERSECTIONS("esriNFSBAtDeadEndsAndIntersections");

    private final String restName;

    UTurnRestriction(String restName) {
        this.restName = restName;
    }

    /** The value of a REST name; SERVER_DEFAULT for any other name. */
    public static UTurnRestriction get(String restName) {
        for (UTurnRestriction value : values()) {
            if (value.restName != null && value.restName.equals(restName)) {
                return value;
            }
        }
        return SERVER_DEFAULT;
    }

    @Override
    public String toString() {
        return restName;
    }
}
