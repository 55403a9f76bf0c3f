// Stand-in for the map SDK's NAOutputLine: the kind of lines a network solve returns, with its REST name.
package com.esri.core.tasks.ags.na;

public enum NAOutputLine {
    SERVER_DEFAULT(null), NONE("esriNAOutputLineNone"), STRAIGHT("esriNAOutputLineStraight"),
    TRUE_SHAPE("esriNAOutputLineTrueShape");

    private final String restName;

    NAOutputLine(String restName) {
        this.restName = restName;
    }

    /** The value of a REST name; SERVER_DEFAULT for any other name. */
    public static NAOutputLine get(String restName) {
        for (NAOutputLine value : values()) {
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
