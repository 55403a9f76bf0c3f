// Stand-in for the map SDK's NetworkAnalystParameters: the request fields that every network solve shares.
package com.esri.core.internal.tasks.ags.serviceArea;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskParameters;
import com.esri.core.internal.util.StringUtil;
import com.esri.core.tasks.ags.na.AttributeParameterValue;
import com.esri.core.tasks.ags.na.NAOutputLine;
import com.esri.core.tasks.ags.na.UTurnRestriction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public abstract class NetworkAnalystParameters extends TaskParameters {

    private static final long serialVersionUID = 1L;

    protected String impedance;
    protected String[] restrictions;
    protected UTurnRestriction restrictUTurns;
    protected String[] accumulateAttributeNames;
    protected AttributeParameterValue[] attributeParameterValues;
    protected SpatialReference outputSpatialReference;
    protected Boolean useHierarchy;
    protected NAOutputLine outputLines = NAOutputLine.SERVER_DEFAULT;

    /** The shared fields that are set, in a LinkedHashMap; outputLines is left to each solve. */
    public Map getCommonRequestParams() {
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (impedance != null) {
            params.put("impedanceAttributeName", impedance);
        }
        if (restrictions != null) {
            params.put("restrictionAttributeNames", StringUtil.join(restrictions, ","));
        }
        if (restrictUTurns != null && restrictUTurns != UTurnRestriction.SERVER_DEFAULT) {
            params.put("restrictUTurns", restrictUTurns.toString());
        }
        if (accumulateAttributeNames != null) {
            params.put("accumulateAttributeNames", StringUtil.join(accumulateAttributeNames, ","));
        }
        if (attributeParameterValues != null) {
            String[] values = new String[attributeParameterValues.length];
            for (int i = 0; i < values.length; i++) {
                values[i] = attributeParameterValues[i].toJson();
            }
            params.put("attributeParameterValues", "[" + StringUtil.join(values, ",") + "]");
        }
        if (outputSpatialReference != null) {
            params.put("outSR", String.valueOf(outputSpatialReference.getID()));
        }
        if (useHierarchy != null) {
            params.put("useHierarchy", useHierarchy.toString());
        }
        return params;
    }

    /** Every shared field is optional. */
    @Override
    public boolean validate() {
        return true;
    }

    /** Reads the array at the current token as text values. */
    public static String[] parseStringArray(JsonParser parser) throws IOException {
        List<String> values = new ArrayList<String>();
        while (parser.nextToken() != JsonToken.END_ARRAY) {
            values.add(parser.getText());
        }
        return values.toArray(new String[0]);
    }

    /** Reads the array at the current token as numbers. */
    public static Double[] parseDoubleArray(JsonParser parser) throws IOException {
        List<Double> values = new ArrayList<Double>();
        while (parser.nextToken() != JsonToken.END_ARRAY) {
            values.add(parser.getDoubleValue());
        }
        return values.toArray(new Double[0]);
    }
}
