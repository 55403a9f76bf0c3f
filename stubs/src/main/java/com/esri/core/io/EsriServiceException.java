// Stand-in for the map SDK's EsriServiceException: an unchecked service error, also read from a REST error reply.
package com.esri.core.io;

import com.esri.core.internal.util.JsonUtil;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;

public class EsriServiceException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private int code;

    public EsriServiceException(String message) {
        super(message);
    }

    public int getCode() {
        return code;
    }

    /** Reads {"error":{"code":n,"message":"..."}}, or an object holding code and message itself. */
    public static EsriServiceException fromJson(JsonParser parser) throws IOException {
        JsonNode node = JsonUtil.getObjectMapper().readTree(parser);
        JsonNode error = node != null && node.has("error") ? node.get("error") : node;
        if (error == null) {
            return new EsriServiceException("Empty service reply");
        }
        EsriServiceException e = new EsriServiceException(error.path("message").asText());
        e.code = error.path("code").asInt();
        return e;
    }
}
