/*
 * Implements DebugListener as a listener that reports itself disabled and does nothing in its log,
 * request and response hooks.
 */
package com.rest.client;

import java.net.HttpURLConnection;

/**
 * Collects no debug information.
 */
public class DefaultDebugListener implements DebugListener {

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public void log(String info) {
    }

    @Override
    public void onRequest(HttpURLConnection connection, Object body) {
    }

    @Override
    public void onResponse(Response response) {
    }
}
