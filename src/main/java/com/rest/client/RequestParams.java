/*
 * Collects form fields in a LinkedHashMap and turns them into a URL-encoded body with encode;
 * putting a key again keeps its first position but takes the new value.
 */
package com.rest.client;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Form parameters of a POST, sent URL-encoded in the order they were put.
 */
public class RequestParams {

    static final String CONTENT_TYPE = "application/x-www-form-urlencoded";

    private final Map<String, String> params = new LinkedHashMap<String, String>();

    public RequestParams put(String key, String value) {
        params.put(key, value);
        return this;
    }

    byte[] encode() {
        try {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                // Example: put("a", "x y") then put("b", "1") encodes to a=x+y&b=1, returned as
                // UTF-8 bytes.
                sb.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
            return sb.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
