package com.rest.client;

import java.net.HttpURLConnection;

/**
 * Implement this for handling debug information of the request (like from the DefaultTransport).
 */
public interface DebugListener {

    /**
     * true means that all debug information are collected
     *
     * @return if his debug information generation should be handled
     */
    boolean isEnabled();

    /**
     * logs simple info
     *
     * @param info debug info for this unique request
     */
    void log(String info);

    /**
     * logs request
     *
     * @param connection HTTP connection to the target
     * @param body command body
     */
    void onRequest(HttpURLConnection connection, Object body);

    /**
     * logs response
     *
     * @param response response from server
     */
    void onResponse(Response response);



}
