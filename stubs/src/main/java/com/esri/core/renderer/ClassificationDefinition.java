// Stand-in for the map SDK's ClassificationDefinition: a class-breaks classification, in its REST JSON form.
package com.esri.core.renderer;

public class ClassificationDefinition {

    private final String field;
    private final int breakCount;

    public ClassificationDefinition(String field, int breakCount) {
        this.field = field;
        this.breakCount = breakCount;
    }

    public String toJson() {
        return "{\"type\":\"classBreaksDef\",\"classificationField\":\"" + field
                + "\",\"classificationMethod\":\"esriClassifyEqualInterval\",\"breakCount\":"
                + breakCount + "}";
    }
}
