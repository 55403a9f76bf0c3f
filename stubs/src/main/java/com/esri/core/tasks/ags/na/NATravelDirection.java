// Stand-in for the map SDK's NATravelDirection: the direction of travel of a service-area solve, with its REST name.
package com.esri.core.tasks.ags.na;

public enum NATravelDirection {
    SERVER_DEFAULT(null), FROM_FACILITY("esriNATravelDirectionFromFacility"),
    TO_FACILITY("esriNATravelDirectionToFacility");

    private final String restName;

    NATravelDirection(String restName) {
        this.restName = restName;
    }

    /** The value of a REST name; SERVER_DEFAULT for any other name. */
    public static NATravelDirection get(String restName) {
        for (NATravelDirection value : values()) {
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
