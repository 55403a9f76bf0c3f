// Stand-in for the map SDK's OutStatistics: a statistic over a field, in its REST JSON form.
package com.esri.core.tasks.query;

public class OutStatistics {

    public enum Type { AVG, COUNT, MAX, MIN, STDDEV, SUM, VAR }

    private final Type type;
    private final String onStatisticField;
    private final String outStatisticFieldName;

    public OutStatistics(Type type, String onStatisticField, String outStatisticFieldName) {
        this.type = type;
        this.onStatisticField = onStatisticField;
        this.outStatisticFieldName = outStatisticFieldName;
    }

    /** Empty without a type or a field to compute it on. */
    public boolean isEmpty() {
        return type == null || onStatisticField == null || onStatisticField.length() == 0;
    }

    public String toJson() {
        return "{\"statisticType\":\"" + type.toString().toLowerCase() + "\",\"onStatisticField\":\""
                + onStatisticField + "\",\"outStatisticFieldName\":\"" + outStatisticFieldName + "\"}";
    }
}
