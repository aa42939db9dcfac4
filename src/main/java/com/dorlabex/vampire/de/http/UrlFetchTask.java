package com.dorlabex.vampire.de.http;

import android.util.Log;

import com.rest.client.BaseRequest;
import com.rest.client.DebugListener;
import com.rest.client.RequestParams;
import com.rest.client.Response;
import com.rest.client.RetryRequest;

import java.net.HttpURLConnection;
import java.util.Map;

class UrlFetchTask implements Runnable {
    static final String TAG = UrlFetchTask.class.getName();

    SecureHttpClient client = null;

    private ResultListener listener;
    private String scheme;
    private String host;
    private String path;
    private RequestParams postData;
    private int timeout;
    private Map<String, String> headers;

    private ResultListener.TransferStatus status;

    public UrlFetchTask(String scheme, String host, String path, RequestParams postData, int timeout, Map<String, String> headers, ResultListener listener) {
        this.scheme = scheme;
        this.host = host;
        this.path = path;
        this.timeout = timeout;
        this.postData = postData;
        this.headers = headers;
        this.listener = listener;
        this.status = ResultListener.TransferStatus.THM_OK;

        // A new client per task, so its status and host-verification flag start clean for this
        // request.
        client = new SecureHttpClient();
    }

    @Override
    public void run() {
        // The base URL is scheme + "://" + host, and the path is supplied separately in post.
        BaseRequest api = new RetryRequest(null, scheme + "://" + host, client);

        // timeouts
        api.setConnectTimeout(timeout);
        api.setReadTimeout(timeout);

        // disable request logging
        api.setDebugListener(new DebugListener() {
            @Override
            public void onResponse(Response result) {
            }

            @Override
            public void log(String message) {
            }

            @Override
            public void onRequest(HttpURLConnection connection, Object body) {
            }

            @Override
            public boolean isEnabled() {
                return false;
            }
        });

        // attach headers
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                api.setHeader(header.getKey(), header.getValue());
            }
        }

        // make request
        Response response = api.post(path, postData);

        // A null response means the request failed and the client's handleError ran, so client.status already
        // holds the failure cause set there.
        if (response == null) {
            status = client.status;

            Log.w(TAG, "failed to retrieve from " + host);

            // connection error
            if (listener != null) {
                listener.onStatus(status);
                listener.onFinished();
            }

        } else {
            // Non-200 responses are only logged here, and the listener is not called in this
            // branch.
            if (response.getStatus() != 200) {
                Log.w(TAG, "error (" + response.getStatus() + ") status on request to " + scheme + "://" + host);
            }
        }
    }
}
