package com.rest.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;

/**
 * Implementation of an actual Transport mechanism, like HTTP.
 *
 */
public interface Transport {

    /**
     * Create a connection for the given url.
     *
     * @param urlString url to connect
     * @return Connection object
     * @throws java.io.IOException
     */
    public HttpURLConnection open(String urlString) throws IOException;

    /**
     * Write the body to the output stream.
     *
     * @param os output stream of the connection
     * @param body bytes to write
     * @throws java.io.IOException
     */
    public void write(OutputStream os, byte[] body) throws IOException;


    /**
     * Configure a connection.
     *
     * @param connection connection to configure
     * @param method HTTP method
     * @param contentType content type of the body
     * @throws java.net.ProtocolException
     */
    public void configureConnection(HttpURLConnection connection, HttpMethod method, String contentType) throws ProtocolException;

    /**
     * Handle exception thrown on request execution.
     *
     * @param e request exception
     * @return false if unhandled
     */
    public boolean handleError(RequestException e);

    /**
     *
     * @param is input stream to read
     * @return all read bytes
     * @throws java.io.IOException
     */
    byte[] readAll(InputStream is) throws IOException;
}
