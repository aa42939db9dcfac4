/*
 * Opens connections for the REST client, attaching a hostname verifier to HTTPS ones, and turns a
 * failed request into a TransferStatus in handleError. HostVerifier sets hostVerificationFailed on
 * this instance, and handleError checks that flag before the exception cause. The flag is never
 * reset in this code, so a later error on the same instance still reports host verification.
 */
package com.dorlabex.vampire.de.http;

import com.rest.client.DefaultTransport;
import com.rest.client.RequestException;
import com.rest.client.Response;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;

/**
 * Request handler that verifies SSL hosts and records the cause of connection failures
 */
public class SecureHttpClient extends DefaultTransport {

    /**
     * This stays THM_OK unless handleError records a connection-level failure.
     */
    public ResultListener.TransferStatus status;
    public boolean hostVerificationFailed = false;

    HostVerifier hostnameVerifier = new HostVerifier(this);

    public SecureHttpClient() {
        super();

        status = ResultListener.TransferStatus.THM_OK;
    }

    @Override
    public HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Plain HTTP connections are returned without a verifier.
        if (connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection).setHostnameVerifier(hostnameVerifier);
        }
        return connection;
    }

    @Override
    public boolean handleError(RequestException e) {
        Response response = e.getResponse();
        boolean ret = false;

        e.printStackTrace();

        // A positive HTTP status means the server answered, so this returns true and leaves status
        // unchanged. Failures at the connection level return false.
        if (response != null && response.getStatus() > 0) {
            // status error is OK
            ret = true;

        } else {
            // A failed host check wins over any exception cause; otherwise unknown host, then
            // timeout, then a generic connection error.
            if (hostVerificationFailed) {
                status = ResultListener.TransferStatus.THM_HostVerification_Error;
            } else if (e.getCause() instanceof UnknownHostException) {
                status = ResultListener.TransferStatus.THM_HostNotFound_Error;
            } else if (e.getCause() instanceof SocketTimeoutException) {
                status = ResultListener.TransferStatus.THM_NetworkTimeout_Error;
            } else {
                status = ResultListener.TransferStatus.THM_Connection_Error;
            }
        }
        return ret;
    }
}
