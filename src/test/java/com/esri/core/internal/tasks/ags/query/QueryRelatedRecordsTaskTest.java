/*
 * Covers related-record queries and the shared feature parsing: a query against RestStandIn
 * grouped by source object id, a plain layer query read by FeatureResultParser, the returnZ and
 * returnM request flags, a truncated reply, and a service error with its code.
 */
package com.esri.core.internal.tasks.ags.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import arcgis.RestStandIn;

import com.esri.core.internal.io.handler.RequestHandler;
import com.esri.core.internal.tasks.features.FeatureResultParser;
import com.esri.core.io.EsriServiceException;
import com.esri.core.map.FeatureResult;

import java.util.Iterator;
import java.util.Map;

import org.junit.Test;

public class QueryRelatedRecordsTaskTest {

    @Test
    public void relatedRecordsComeGroupedBySourceObjectId() throws Exception {
        try (RestStandIn server = RestStandIn.start()) {
            String layer = server.url() + "/arcgis/rest/services/Sites/MapServer/0";
            QueryRelatedRecordsParameters params = new QueryRelatedRecordsParameters();
            // Three source ids are asked for; only ids with related records come back as groups.
            params.setObjectIds(new long[] {1, 2, 3});
            params.setRelationshipId(0);
            Map<Long, RelatedFeatureResult> groups = new QueryRelatedRecordsTask(params, layer, null).query();
            assertEquals(2, groups.size());
            // Object id 2 has no related records, so it gets no entry rather than an empty group.
            assertNull(groups.get(2L));
            RelatedFeatureResult first = groups.get(1L);
            assertEquals(2, first.featureCount());
            assertEquals(4, first.getFields().size());
            // Items of a related result are RelatedFeature objects with their own id and
            // attributes.
            RelatedFeature record = (RelatedFeature) first.iterator().next();
            assertEquals(11, record.getId());
            assertEquals("Pump checked", record.getAttributeValue("NOTE"));

            QueryParameters query = new QueryParameters();
            // setWhereClause returns the parameters, so the search text is set in the same chain.
            query.setWhereClause("1=1").setSearchText("tank");
            FeatureResult tanks = FeatureResultParser.parse(
                    RequestHandler.requestJson(layer + "/query", query.generateRequestParams(), null));
            assertEquals(2, tanks.featureCount());
            Iterator it = tanks.iterator();
            // Iterated features read as Maps of attribute name to value.
            assertEquals("East Tank", ((Map) it.next()).get("NAME"));
        }
    }

    @Test
    public void returnZAndReturnMAreSent() {
        QueryRelatedRecordsParameters params = new QueryRelatedRecordsParameters();
        params.setReturnZ(true);
        params.setReturnM(true);
        // Both flags are sent as the string 'true', not as booleans.
        Map request = params.generateRequestParams();
        assertEquals("true", request.get("returnZ"));
        assertEquals("true", request.get("returnM"));
    }

    /** A reply cut off after its first feature is an error, not a one-feature result. */
    @Test(expected = RuntimeException.class)
    public void aTruncatedQueryReplyRaises() {
        FeatureResultParser.parse("{\"fields\":[],\"features\":[{\"attributes\":{\"NAME\":\"East Tank\"}},");
    }

    @Test
    public void anErrorReplyRaisesEsriServiceExceptionWithItsCode() throws Exception {
        try (RestStandIn server = RestStandIn.start()) {
            QueryRelatedRecordsParameters params = new QueryRelatedRecordsParameters();
            params.setObjectIds(new long[] {1});
            // Relationship id 7 makes the server answer with an error.
            params.setRelationshipId(7);
            new QueryRelatedRecordsTask(params, server.url() + "/arcgis/rest/services/Sites/MapServer/0", null).query();
            // fail() throws AssertionError, which the catch below does not take, so a query that
            // returns normally fails the test.
            fail();
        } catch (EsriServiceException e) {
            // The exception carries the error reply's code, 400.
            assertEquals(400, e.getCode());
        }
    }
}
