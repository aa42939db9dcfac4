package com.rest.client;

/**
 * Builds requests for a RetryRequest; the request keeps the one its caller passes in.
 */
public interface RequestBuilder {
}
