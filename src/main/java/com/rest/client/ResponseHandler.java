package com.rest.client;

/**
 * Handles the response of a request; BaseRequest.newResponseHandler hands one out.
 */
public class ResponseHandler {
}
