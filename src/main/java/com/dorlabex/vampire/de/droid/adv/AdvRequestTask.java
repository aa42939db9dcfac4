/*
 * Posts a UTF-8 form to a URL off the UI thread and yields the response body as a JSONObject, or
 * null on any failure. Callers pass the URL and the list of name/value pairs as the two execute
 * arguments, and read the result in onPostExecute.
 */
package com.dorlabex.vampire.de.droid.adv;

import android.os.AsyncTask;

import com.dorlabex.vampire.de.droid.misc.Logger;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AdvRequestTask extends AsyncTask {

    private static final String TAG = AdvRequestTask.class.getSimpleName();

    @Override
    protected Object doInBackground(Object[] urls) {

        return fetchJson(urls);
    }

    protected JSONObject fetchJson(Object... args) {

        try {

            // Expects exactly a String URL followed by a List of pairs. Missing or mistyped
            // arguments throw, and the catch below turns that into a null result.
            return postForm((String) args[0], (List<NameValuePair>) args[1]);

        } catch (Throwable e) {
            Logger.logVerboseThrowable(TAG, "", e);
            return null;
        }
    }

    private JSONObject postForm(String url, List<NameValuePair> nameValuePairs) throws IOException, JSONException {

        DefaultHttpClient httpclient = new DefaultHttpClient();

        HttpPost httppost = new HttpPost(url);

        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

        HttpResponse response = httpclient.execute(httppost);

        // Any status other than 200 counts as failure, and the body is not read.
        if (response.getStatusLine().getStatusCode() != 200) {
            return null;
        }

        // Read the content stream
        byte[] byteArray = EntityUtils.toByteArray(response.getEntity());
        String jsonString = new String(byteArray, "UTF-8");

        Logger.logVerbose(TAG, "jsonString = " + jsonString);

        // A body that is not a JSON object throws JSONException, which fetchJson turns into null.
        return new JSONObject(jsonString);
    }

}
