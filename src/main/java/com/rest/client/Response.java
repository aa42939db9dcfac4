/*
 * Takes the status code from the connection when constructed, which can throw IOException, and
 * keeps the given body; getBodyLength gives 0 for a null body.
 */
package com.rest.client;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Status and body that a server answered.
 */
public class Response {

    private final int status;
    private final byte[] body;

    public Response(HttpURLConnection connection, byte[] body) throws IOException {
        this.status = connection.getResponseCode();
        this.body = body;
    }

    public int getStatus() {
        return status;
    }

    public byte[] getBody() {
        return body;
    }

    public int getBodyLength() {
        return body == null ? 0 : body.length;
    }
}
