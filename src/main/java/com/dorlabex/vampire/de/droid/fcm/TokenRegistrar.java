/*
 * Sends the device's push token and UUID to the app server as a form POST, retrying with
 * exponential backoff. register hands the work to AsyncTask's default executor. If every attempt
 * fails, the token is kept in pendingToken so that a later resendPending call can try again. Each
 * register call first clears any older pending token, so only the most recent failed token is
 * retried.
 */
package com.dorlabex.vampire.de.droid.fcm;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dorlabex.vampire.de.droid.MainActivity;
import com.dorlabex.vampire.de.droid.R;
import com.dorlabex.vampire.de.droid.misc.MyApplication;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

/**
 * Registers the device token with the app server.
 */
public final class TokenRegistrar {

    /**
     * Base URL of the app server.
     */
    public static final String SERVER_URL = MainActivity.baseUrl;
    static final String TAG = TokenRegistrar.class.getName();
    private static final Random RANDOM = new Random();
    /**
     * Written from background tasks and read by resendPending; it holds at most one token.
     */
    private static String pendingToken = null;

    public static void register(final String token) {

        Log.v(TAG, "tring to register: " + token);
        // Cleared up front so that a successful run leaves nothing pending; a failure sets it
        // again below.
        pendingToken = null;

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                if (!registerSafely(MyApplication.getInstance(), token)) {
                    // Keep the token to retry registration later.
                    pendingToken = token;
                    Log.v(TAG, "register failed -> ID stored: " + pendingToken);
                }
            }
        });
    }

    public static void resendPending() {
        if (pendingToken != null) {
            Log.v(TAG, "resending...: " + pendingToken);
            // Goes through register, which clears the field before the new attempt.
            register(pendingToken);
        }
    }

    /**
     * Turns any throwable into false, for example the IllegalArgumentException from a malformed
     * URL, so that register keeps the token for a retry.
     */
    private static boolean registerSafely(Context context, String token) {

        boolean isSuccess;
        try {
            isSuccess = registerWithRetries(context, token);

        } catch (Throwable exception) {
            Log.v(TAG, "register internal failed: ", exception);
            isSuccess = false;
        }

        return isSuccess;
    }

    /**
     * Register this account/device pair within the server.
     *
     * @return whether the registration succeeded or not.
     */
    private static boolean registerWithRetries(Context context, String token) {
        Log.v(TAG, "registering device (regId = " + token + ")");

        final String url = SERVER_URL + "r?_r=token_post_android";

        final Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("uuid", MainActivity.getUuid());

        // Starts between 2000 and 2999 ms and doubles after each failed attempt. For example, a
        // start of 2500 gives sleeps of 2500, 5000, 10000 and 20000 ms before attempts two to
        // five, about 37.5 s in all.
        long backoff = RANDOM.nextInt(1000) + 2000;

        // Five attempts at most; the first successful post returns true at once.
        for (int i = 1; i <= 5; i++) {
            Log.v(TAG, "Attempt #" + i + " to register");
            try {

                Log.v(TAG, context.getString(R.string.server_registering, i, 5));
                postParams(url, params);
                String message = context.getString(R.string.server_registered);
                Log.v(TAG, message);

                return true;
            } catch (IOException ex) {
                Log.e(TAG, "Failed to register on attempt " + i, ex);
                // There is no sleep after the last attempt; the loop exits to the failure message.
                if (i == 5) {
                    break;
                }
                try {
                    Log.v(TAG, "Sleeping for " + backoff + " ms before retry");
                    Thread.sleep(backoff);
                } catch (InterruptedException e1) {
                    Log.v(TAG, "Thread interrupted: abort remaining retries!");
                    // Restores the interrupt flag so that callers further up can still see it,
                    // then gives up the remaining attempts.
                    Thread.currentThread().interrupt();
                    return false;
                }
                // increase backoff exponentially
                backoff *= 2;
            }
        }
        String message = context.getString(R.string.server_register_error,
                5);
        Log.v(TAG, message);

        return false;
    }

    private static void postParams(String endpoint, Map<String, String> params)
            throws IOException {
        URL url;
        try {
            url = new URL(endpoint);
        } catch (MalformedURLException e) {
            // This is not an IOException, so a bad URL skips the retry loop and fails at once
            // through registerSafely.
            throw new IllegalArgumentException("invalid url: " + endpoint);
        }
        StringBuilder bodyBuilder = new StringBuilder();
        Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
        // constructs the POST body using the parameters
        while (iterator.hasNext()) {
            Map.Entry<String, String> param = iterator.next();
            // HashMap gives no fixed order, so the body may list uuid before token or token before
            // uuid.
            bodyBuilder.append(param.getKey()).append('=')
                    .append(param.getValue());
            if (iterator.hasNext()) {
                bodyBuilder.append('&');
            }
        }
        String body = bodyBuilder.toString();
        Log.v(TAG, "Posting '" + body + "' to " + url);
        byte[] bytes = body.getBytes();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            // Fixed-length streaming sends the body with a known Content-Length instead of
            // buffering or chunking it.
            conn.setFixedLengthStreamingMode(bytes.length);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded;charset=UTF-8");
            // post the request
            OutputStream out = conn.getOutputStream();
            out.write(bytes);
            out.close();
            // handle the response
            int status = conn.getResponseCode();
            if (status != 200) {
                // A non-200 status becomes an IOException, so registerWithRetries counts it as a
                // failed attempt and retries.
                throw new IOException("Post failed with error code " + status);
            }
        } finally {
            if (conn != null) {
                // Runs on success and on failure alike, so the connection is released either way.
                conn.disconnect();
            }
        }
    }

}
