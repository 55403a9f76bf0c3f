// Stand-in for the map SDK's ClassBreaksRenderer: a field, its minimum, and each class's upper value and label.
package com.esri.core.renderer;

public class ClassBreaksRenderer extends Renderer {

    private final String field;
    private final double minValue;
    private final double[] classMaxValues;
    private final String[] labels;

    public ClassBreaksRenderer(String field, double minValue, double[] classMaxValues, String[] labels) {
        this.field = field;
        this.minValue = minValue;
        this.classMaxValues = classMaxValues;
        this.labels = labels;
    }

    public String getField() {
        return field;
    }

    public double getMinValue() {
        return minValue;
    }

    public double[] getClassMaxValues() {
        return classMaxValues;
    }

    public String[] getLabels() {
        return labels;
    }
}
