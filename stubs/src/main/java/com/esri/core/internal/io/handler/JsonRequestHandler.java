// Stand-in for the map SDK's JsonRequestHandler: a JSON POST request through RequestHandler.
package com.esri.core.internal.io.handler;

import com.esri.core.io.UserCredentials;

import java.util.Map;

import org.codehaus.jackson.JsonParser;

public class JsonRequestHandler {

    public static JsonParser request(String url, Map params, UserCredentials credentials) {
        return RequestHandler.requestJson(url, params, credentials);
    }
}
