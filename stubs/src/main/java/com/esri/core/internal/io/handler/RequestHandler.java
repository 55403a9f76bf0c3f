// Stand-in for the map SDK's RequestHandler: sends a REST request with f=json and hands back a parser on the reply; an {"error":{...}} reply raises EsriServiceException with its code and message.
package com.esri.core.internal.io.handler;

import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class RequestHandler {

    public static JsonParser requestJson(String url, Map params, UserCredentials credentials) {
        return request(url, params, true, credentials);
    }

    public static JsonParser sendJsonRequest(String url, Map params, UserCredentials credentials) {
        return request(url, params, true, credentials);
    }

    public static JsonParser openJsonStream(String url, Map params, UserCredentials credentials) {
        return request(url, params, true, credentials);
    }

    public static JsonParser fetchJson(String url, Map params, UserCredentials credentials) {
        return request(url, params, false, credentials);
    }

    /** post: form fields in a POST body; otherwise a GET query string. Null values are left out. */
    public static JsonParser sendRequest(String url, Map params, boolean post,
            UserCredentials credentials) {
        return request(url, params, post, credentials);
    }

    private static JsonParser request(String url, Map params, boolean post,
            UserCredentials credentials) {
        Map<Object, Object> fields = new LinkedHashMap<Object, Object>();
        fields.put("f", "json");
        if (params != null) {
            fields.putAll(params);
        }
        StringBuilder form = new StringBuilder();
        for (Map.Entry<Object, Object> e : fields.entrySet()) {
            if (e.getValue() != null) {
                form.append(form.length() == 0 ? "" : "&").append(e.getKey()).append('=')
                        .append(URLEncoder.encode(e.getValue().toString(), StandardCharsets.UTF_8));
            }
        }
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(post ? url : url + "?" + form)
                    .openConnection();
            if (credentials != null && credentials.getUserName() != null) {
                String pair = credentials.getUserName() + ":" + credentials.getPassword();
                c.setRequestProperty("Authorization", "Basic "
                        + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8)));
            }
            if (post) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(form.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            byte[] reply = c.getInputStream().readAllBytes();
            JsonParser head = JsonUtil.getObjectMapper().getJsonFactory().createJsonParser(reply);
            if (JsonUtil.isObjectStart(head) && head.nextToken() == JsonToken.FIELD_NAME
                    && "error".equals(head.getCurrentName()) && head.nextToken() == JsonToken.START_OBJECT) {
                throw EsriServiceException.fromJson(head);
            }
            return JsonUtil.getObjectMapper().getJsonFactory().createJsonParser(reply);
        } catch (IOException e) {
            throw new EsriServiceException("Request to " + url + " failed: " + e);
        }
    }
}
