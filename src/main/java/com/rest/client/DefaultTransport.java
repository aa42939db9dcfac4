/*
 * Default HTTP transport on HttpURLConnection: builds a connection from a URL string, applies
 * method flags and headers, writes raw bytes and buffers whole streams. It is abstract without
 * abstract methods, so RetryRequest uses an empty anonymous subclass.
 */
package com.rest.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

/**
 * Transfers byte arrays data over HTTP.
 *
 */
public abstract class DefaultTransport implements Transport {

    private final DebugListener debugListener;

    /**
     * new DefaultTransport with DefaultDebugListener
     */
    public DefaultTransport() {
        this(new DefaultDebugListener());
    }

    /**
     * new DefaultTransport with specific DebugListener
     *
     * @param debugListener {@link DebugListener}
     */
    public DefaultTransport(DebugListener debugListener) {
        this.debugListener = debugListener;
    }

    @Override
    public HttpURLConnection open(String urlString) throws IOException {
        URL url = new URL(urlString);
        // The cast holds only for http and https URLs; other schemes throw ClassCastException.
        return (HttpURLConnection) url.openConnection();
    }

    @Override
    public void configureConnection(HttpURLConnection connection, HttpMethod method, String contentType) throws ProtocolException {
        connection.setRequestMethod(method.getName());
        // These flags later decide whether BaseRequest.send writes the body and reads the input
        // stream.
        connection.setDoOutput(method.hasOutput());
        connection.setDoInput(method.hasInput());
        if (contentType != null) {
            connection.setRequestProperty("Content-Type", contentType);
        }
        connection.setRequestProperty("Accept-Charset", "UTF-8");
    }

    @Override
    public void write(OutputStream os, byte[] data) throws IOException {
        os.write(data);
    }

    @Override
    public byte[] readAll(InputStream is) throws IOException {
        // Reads 16 KiB chunks until end of stream; a 40000-byte body needs at least three reads,
        // and an empty stream yields an empty array, not null.
        byte[] buffer = new byte[16384];
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        int n;
        while ((n = is.read(buffer)) != -1) {
            os.write(buffer, 0, n);
        }
        os.flush();
        return os.toByteArray();
    }

    @Override
    public boolean handleError(RequestException e) {
        Response resp = e.getResponse();
        if (debugListener.isEnabled()) {
            debugListener.log("BasicRequestHandler.onError got");
            e.printStackTrace();
        }
        // True only when the exception carries a response with a non-empty body; a null response
        // gives false.
        return resp != null && resp.getBodyLength() > 0;
    }
}
