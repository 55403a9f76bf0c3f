/*
 * Turns a JSON feature query response into a FeatureListResult and adjusts attribute value types
 * to match field definitions. parse(String) builds a Jackson parser and hands it to
 * parse(JsonParser). That method walks the top-level object once, collecting Field objects from
 * "fields", one attribute map per feature from "features" and the "exceededTransferLimit" flag,
 * and skipping any other member. convertFieldTypes is separate: it runs over features that already
 * exist and rewrites their attribute values in place according to each field's type code.
 */
package com.esri.core.internal.tasks.features;

import com.esri.core.internal.tasks.ags.query.RelatedFeature;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.map.FeatureResult;
import com.esri.core.map.Field;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class FeatureResultParser {

    public static FeatureResult parse(String responseStr) {
        return parse(JsonUtil.createParser(responseStr));
    }

    /**
     * Returns null when the parser is not at the start of an object. If an exception occurs while
     * reading, it is rethrown as a RuntimeException, so no partial result is returned.
     */
    public static FeatureResult parse(JsonParser parser) {
        FeatureResult result = null;

        // Anything other than an object start yields null instead of an exception, so callers must
        // check the result.
        if (JsonUtil.isObjectStart(parser)) {
            ArrayList fields = new ArrayList();
            ArrayList features = new ArrayList();
            boolean exceededTransferLimit=false;
            try {
                // Each pass reads one member name and then steps onto its value; the loop ends at
                // the closing brace of the top-level object.
                while (parser.nextToken() != JsonToken.END_OBJECT) {
                    String name = parser.getCurrentName();
                    parser.nextToken();
                    if ("fields".equals(name)) {
                        // A "fields" value that is not an array adds no fields.
                        if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
                            while (parser.nextToken() != JsonToken.END_ARRAY) {
                                fields.add(Field.fromJson(parser));
                            }
                        }
                    } else if ("features".equals(name)) {

                        if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
                            while (parser.nextToken() != JsonToken.END_ARRAY) {
                                // The outer nextToken lands on a feature's opening brace, and this
                                // loop then walks that feature's members.
                                while (parser.nextToken() != JsonToken.END_OBJECT) {
                                    name = parser.getCurrentName();
                                    parser.nextToken();
                                    // Only the attributes member becomes a result entry, so a
                                    // feature without one adds nothing and the feature count can
                                    // be lower than the array length. The LinkedHashMap keeps
                                    // attributes in response order.
                                    if("attributes".equals(name))
                                    {
                                        LinkedHashMap map = new LinkedHashMap();
                                        JsonUtil.parseAttributes(parser,map);
                                        features.add(map);
                                    } else {
                                        // skipChildren jumps past a nested object or array such as
                                        // a geometry and leaves a scalar value as it is.
                                        parser.skipChildren();
                                    }
                                }
                            }
                        }

                    }
                    else if("exceededTransferLimit".equals(name))
                    {
                        exceededTransferLimit = parser.getBooleanValue();
                    } else {
                        parser.skipChildren();
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }


            result = new FeatureListResult(features,fields,exceededTransferLimit);


        }
        return result;
    }



    public static void convertFieldTypes(ArrayList features,List fields) {


        // When features is null or empty, or fields is null, nothing is changed.
        if (features != null && features.size()>0 && fields!=null) {

        for(Field field : (List<Field>)fields)
        {
            // field type 30: values are converted to Double
            if(field.getFieldType()==30)
            {
                String fieldName = field.getName();

                for(RelatedFeature feature:(List<RelatedFeature>)features)
                {
                    Object attributeValue = feature.getAttributeValue(fieldName);
                    if(attributeValue!=null&&!(attributeValue instanceof Double))
                    {
                       // Any value that is not a Double is parsed from its string form. For
                       // example, Integer 5 becomes 5.0 and the string "3.5" becomes 3.5. Text
                       // that is not a number raises NumberFormatException and stops midway, and
                       // values already replaced stay replaced.
                       feature.getAttributes().put(fieldName,new Double(attributeValue.toString()));
                    }
                }
            }
            // field type 50: Integer values are widened to Long
            else if(field.getFieldType()==50)
            {
                String fieldName = field.getName();
                for(RelatedFeature feature:(List<RelatedFeature>)features)
                {
                    Object attributeValue = feature.getAttributeValue(fieldName);
                    // Only Integer values are widened, so 7 becomes 7L; Long, Double and String
                    // values are left untouched.
                    if(attributeValue!=null&&attributeValue instanceof Integer)
                    {
                        feature.getAttributes().put(fieldName,new Long(attributeValue.toString()));
                    }
                }
            }


        }
        }


    }
}
