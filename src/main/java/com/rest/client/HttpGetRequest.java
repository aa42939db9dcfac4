package com.rest.client;

/**
 * A GET request on a path, without a body.
 */
public class HttpGetRequest extends Request {

    public HttpGetRequest(String path, ResponseHandler handler) {
        // No content type and a null body, in line with GET's hasOutput being false.
        super(path, HttpMethod.GET, null, null);
    }
}
