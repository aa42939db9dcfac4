package com.dorlabex.vampire.de.http;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Host Verifier for SSL connection
 */
public class HostVerifier implements HostnameVerifier {

    private SecureHttpClient owner;

    public HostVerifier(SecureHttpClient owner) {
        this.owner = owner;
    }

    /**
     * This delegates to the platform default verifier and only records a failure, so that
     * SecureHttpClient.handleError can report a host-verification status.
     */
    @Override
    public boolean verify(String hostname, SSLSession sslSession) {
        HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        boolean result = hostnameVerifier.verify(hostname, sslSession);
        if (!result) {
            // This flag is set only on failure and never reset here, so it stays set for the rest
            // of this client's life.
            owner.hostVerificationFailed = true;
        }
        return result;
    }
}
