/*
 * Parses ServiceAreaParameters from JSON and checks which keys its request map holds afterwards.
 */
package com.esri.core.internal.tasks.ags.serviceArea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.esri.core.internal.util.JsonUtil;

import java.util.Map;

import org.junit.Test;

public class ServiceAreaParametersTest {

    /** JSON nulls leave the line, polygon and direction parameters out of the request. */
    @Test
    public void nullOutputsAndDirectionFromJsonAreLeftOut() throws Exception {
        ServiceAreaParameters params = ServiceAreaParameters.parse(JsonUtil.createParser(
                "{\"outputLines\":null,\"outputPolygons\":null,\"travelDirection\":null,\"defaultBreaks\":[5]}"));
        Map request = params.generateRequestParams();
        // The integer break 5 is written back as the text "5.0".
        assertEquals("5.0", request.get("defaultBreaks"));
        assertFalse(request.containsKey("outputLines"));
        assertFalse(request.containsKey("outputPolygons"));
        assertFalse(request.containsKey("travelDirection"));
    }
}
