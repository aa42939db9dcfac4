package com.rest.client;

/**
 * HTTP request methods, with whether a request body is sent and a response body is read.
 */
public enum HttpMethod {
    /**
     * output: a request body is written; input: a response body is read. GET only reads, POST does
     * both.
     */
    GET("GET", false, true),
    POST("POST", true, true);

    private final String name;
    private final boolean output;
    private final boolean input;

    HttpMethod(String name, boolean output, boolean input) {
        this.name = name;
        this.output = output;
        this.input = input;
    }

    public String getName() {
        return name;
    }

    public boolean hasOutput() {
        return output;
    }

    public boolean hasInput() {
        return input;
    }
}
