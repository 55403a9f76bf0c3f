// Stand-in for the map SDK's TimeExtent: a start and end in epoch milliseconds, written "start,end".
package com.esri.core.map;

public class TimeExtent {

    private final long start;
    private final long end;

    public TimeExtent(long start, long end) {
        this.start = start;
        this.end = end;
    }

    @Override
    public String toString() {
        return start + "," + end;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TimeExtent && toString().equals(other.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
