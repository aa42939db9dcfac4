/*
 * Holds what one request needs in final fields; contentType and body may be null, which is what
 * HttpGetRequest passes for a GET.
 */
package com.rest.client;

/**
 * One request: path below the base URL, method, content type and body.
 */
public class Request {

    private final String url;
    private final HttpMethod method;
    private final String contentType;
    private final byte[] body;

    public Request(String url, HttpMethod method, String contentType, byte[] body) {
        this.url = url;
        this.method = method;
        this.contentType = contentType;
        this.body = body;
    }

    public String getUrl() {
        return url;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public String getContentType() {
        return contentType;
    }

    public byte[] getBody() {
        return body;
    }
}
