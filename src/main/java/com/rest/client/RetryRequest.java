package com.rest.client;

/**
 * A BaseRequest that also keeps the caller's RequestBuilder.
 */
public class RetryRequest extends BaseRequest {

    /**
     * Builder passed in by the caller.
     */
    protected final RequestBuilder requestBuilder;

    /**
     * The first 20 Fibonacci numbers: 0, 1, 1, 2, 3, 5, 8 and so on, up to fibonacci[19] = 4181.
     */
    static int[] fibonacci = new int[20];
    static {
        for (int i = 0; i < 20; ++i) {
            fibonacci[i] = (i < 2 ? i : fibonacci[i - 2] + fibonacci[i - 1]);
        }
    }

    private int maxRetries = 3;

    /**
     * Create a new request for a specific host and an implementation of the actual transport mechanism.
     *
     * @param requestBuilder  {@link RequestBuilder} passed in by the caller
     * @param baseUrl base URL consisting only of the scheme and host information
     * @param transport transport implementation
     */
    public RetryRequest(RequestBuilder requestBuilder, String baseUrl, Transport transport) {
        super(baseUrl, transport);
        this.requestBuilder = requestBuilder;
    }

    /**
     * Create a new request for a specific host.
     * Will use {@link DefaultTransport} with the default DebugListener.
     *
     * @param requestBuilder  {@link RequestBuilder} passed in by the caller
     * @param baseUrl base URL consisting only of the scheme and host information
     * @see {@link RetryRequest#RetryRequest(RequestBuilder, String, Transport)}
     */
    public RetryRequest(RequestBuilder requestBuilder, String baseUrl) {
        // DefaultTransport is abstract, so an empty anonymous subclass is created.
        this(requestBuilder, baseUrl, new DefaultTransport() {});
    }

}
