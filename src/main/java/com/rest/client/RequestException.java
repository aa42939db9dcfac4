package com.rest.client;

/**
 * A failed request, with the response that came with the failure, if any.
 */
public class RequestException extends Exception {

    private final Response response;

    /**
     * response stays null when no answer came with the failure.
     */
    public RequestException(Exception cause, Response response) {
        super(cause);
        this.response = response;
    }

    public Response getResponse() {
        return response;
    }
}
