package com.rest.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Map;
import java.util.TreeMap;

/**
 * Sends one HTTP request per send call to baseUrl + path, opening a new connection each time and
 * always disconnecting it afterwards.
 */
public abstract class BaseRequest {

    /**
     * Implementation of the actual transport layer.
     */
    protected final Transport transport;

    /**
     * Base URL for this request without any parameters or queries (scheme and host only)
     */
    protected String baseUrl = "";


    protected DebugListener debugListener = new DefaultDebugListener();

    /**
     * Per-request headers
     */
    private Map<String, String> headers = new TreeMap<String, String>();

    /**
     * Connect timeout in milliseconds
     */
    protected int connectTimeout = 2000;

    /**
     * Read timeout in milliseconds
     */
    protected int readTimeout = 8000;

    /**
     * is the connection open?
     */
    private boolean connected;

    static {
        // Installs a process-wide CookieManager once, at class load, unless a default handler
        // already exists, so HttpURLConnection keeps cookies across requests.
        initCookies();
    }

    /**
     * Create a new request for a specific host and an implementation of the actual transport mechanism.
     *
     * @param baseUrl base URL consisting only of the scheme and host information
     * @param transport transport implementation
     */
    public BaseRequest(String baseUrl, Transport transport) {
        this.baseUrl = baseUrl;
        this.transport = transport;
    }

    /**
     * Execute a GET request on path, handled by ResponseHandler
     *
     * @param path path of the request
     * @param handler handler for the response
     * @return the actual response
     */
    public Response execute(String path, ResponseHandler handler) {
        return execute(new HttpGetRequest(path, handler));
    }

    /**
     * Execute a POST of form parameters on path.
     *
     * @param path path of the request
     * @param params form parameters, sent URL-encoded
     * @return the actual response, or null on error
     */
    public Response post(String path, RequestParams params) {
        return execute(new Request(path, HttpMethod.POST, RequestParams.CONTENT_TYPE, params.encode()));
    }

    /**
     * Execute a request. Errors are passed to the transport.
     *
     * @param request contains path, method, content type and body
     * @return the actual response, or null on error
     */
    public Response execute(Request request) {
        // Never throws. Any failure goes to transport.handleError, whose result is ignored, and
        // null is returned. Non-RequestException errors are wrapped with a null response.
        Response response = null;
        try {
            response = send(request.getUrl(), request.getMethod(), request.getContentType(), request.getBody());
        } catch (RequestException e) {
            transport.handleError(e);
        } catch (Exception e) {
            transport.handleError(new RequestException(e, null));
        }
        return response;
    }

    protected Response send(String path, HttpMethod method, String contentType, byte[] body) throws RequestException {
        HttpURLConnection connection = null;
        Response response = null;
        try {
            // Reset on every call and set true only after connect succeeds.
            connected = false;
            connection = openConnection(path);
            configureConnection(connection, method, contentType);

            // per-request headers
            for (String key: headers.keySet()) {
                // Applied after configureConnection, so a per-request header with the same name
                // replaces one the transport set, such as Content-Type. Keys are sent in sorted
                // order.
                connection.setRequestProperty(key, headers.get(key));
            }

            if (debugListener.isEnabled()) {
                // Runs before connect, while the request properties can still be read.
                debugListener.onRequest(connection, body);
            }

            connection.connect();
            connected = true;

            // sending data
            if (connection.getDoOutput() && body != null) {
                // The body is written only when the transport enabled output and a body exists.
                // The response code writeBody returns is not used.
                writeBody(connection, body);
            }

            // receiving data
            if (connection.getDoInput()) {
                response = readResponse(connection);
            } else {
                response = new Response(connection, null);
            }
            return response;

        } catch (Exception e) {
            // On failure the error stream is tried, and a non-empty error body is returned as a
            // normal response. A missing or empty body, or a null connection because opening
            // failed, rethrows as RequestException.
            try {
                // the error stream may still carry a usable response body
                response = readErrorResponse(connection);
            } catch (Exception e2) {
                e.printStackTrace();
            } finally {
                if (response == null || response.getBodyLength() <= 0) {
                    throw new RequestException(e, response);
                }
            }
            return response;
        } finally {
            // The listener sees the response even on failure, when it may be null.
            if (debugListener.isEnabled()) {
                debugListener.onResponse(response);
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Open a new HttpUrlConnection for this request on path
     *
     * @param path path of the request
     * @return new HttpUrlConnection
     * @throws java.io.IOException
     */
    protected HttpURLConnection openConnection(String path) throws IOException {
        String theUrl = baseUrl + path;
        try {
            new URL(theUrl);
        } catch (MalformedURLException e) {
            // A malformed URL becomes IllegalArgumentException. execute wraps this with a null
            // response.
            throw new IllegalArgumentException(theUrl + " is not a valid URL", e);
        }
        return transport.open(theUrl);
    }

    /**
     * Configure {@link HttpURLConnection}.
     * This is called prior to {@link #writeBody(java.net.HttpURLConnection, byte[])} and
     * {@link #readResponse(java.net.HttpURLConnection)}.
     *
     * @param connection {@link HttpURLConnection}
     * @param method request method
     * @param contentType request content type
     * @throws java.net.ProtocolException
     */
    protected void configureConnection(HttpURLConnection connection, HttpMethod method, String contentType) throws ProtocolException {
        // Set before the transport configures the connection, so a transport can still change
        // them. The defaults are 2000 ms to connect and 8000 ms to read.
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        transport.configureConnection(connection, method, contentType);
    }

    /**
     * Write the request body to the server.
     * Body is the data send to the server during something like POST or PUT.
     *
     * @param connection {@link HttpURLConnection}
     * @param body request body
     * @throws java.io.IOException
     */
    protected int writeBody(HttpURLConnection connection, byte[]body) throws IOException {
        OutputStream os = null;
        try {
            os = connection.getOutputStream();
            if (os != null) {
                transport.write(os,body);
            }
            // Reading the response code here completes the upload. The stream is closed in finally
            // only after this call returns.
            return connection.getResponseCode();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Parse {@link Response} from the connection.
     * Response is the data received by the server.
     *
     * @param connection {@link HttpURLConnection}
     * @return response read from the input stream
     * @throws java.io.IOException
     */
    protected Response readResponse(HttpURLConnection connection) throws IOException {
        InputStream is = null;
        try {
            byte[] body = null;
            is = connection.getInputStream();
            // If there is no stream, the body stays null and the Response is still built.
            if (is != null) {
                body = transport.readAll(is);
            }
            return new Response(connection, body);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Parse {@link Response} from the error stream of a failed connection.
     * Response is the data received by the server.
     *
     * @param connection {@link HttpURLConnection}
     * @return response for the error
     * @throws java.io.IOException
     */
    protected Response readErrorResponse(HttpURLConnection connection) throws IOException {
        InputStream is = null;
        try {
            byte[] body = null;
            is = connection.getErrorStream();
            if (is != null) {
                body = transport.readAll(is);
            }
            return new Response(connection, body);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * ResponseHandlers are handling the response of the request.
     *
     * @return instance of ResponseHandler
     */
    public ResponseHandler newResponseHandler() {
        return new ResponseHandler();
    }

    /**
     * Set a header sent with every request.
     *
     * @param key header name
     * @param value value of header
     * @return this (for chaining)
     */
    public BaseRequest setHeader(String key, String value) {
        // Kept for every later request on this instance. Setting the same key again replaces its
        // value.
        headers.put(key, value);
        return this;
    }

    /**
     * Set debug listener to get internal details about the REST communication.
     *
     * @param debugListener the listener
     */
    public void setDebugListener(DebugListener debugListener) {
        this.debugListener = debugListener;
    }

    /**
     * Initialize cookie handling
     */
    protected static void initCookies() {
        if (CookieHandler.getDefault() == null) {
            CookieHandler.setDefault(new CookieManager());
        }
    }

    /**
     * Set connect timeout for the HttpUrlConnection in milliseconds
     *
     * @param connectTimeout timeout in milliseconds
     */
    public void setConnectTimeout(int connectTimeout) {
        // Takes effect on the next send, not on a connection already open.
        this.connectTimeout = connectTimeout;
    }

    /**
     * Set read timeout for the HttpUrlConnection in milliseconds
     *
     * @param readTimeout timeout in milliseconds
     */
    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }
}
