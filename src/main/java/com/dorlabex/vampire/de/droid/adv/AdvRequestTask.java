package com.dorlabex.vampire.de.droid.adv;

import android.os.AsyncTask;

import com.dorlabex.vampire.de.droid.misc.Logger;

import java.io.IOException;
import java.util.List;

import org.apache.a.b.b.g;
import org.apache.a.f.b.h;
import org.apache.a.k.d;
import org.apache.a.r;
import org.apache.a.w;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes a URL string and a name/value list, and returns the parsed JSON or null.
 */
public class AdvRequestTask extends AsyncTask {

    private static final String TAG = AdvRequestTask.class.getSimpleName();

    @Override
    protected Object doInBackground(Object[] urls) {

        return fetchJson(urls);
    }

    protected JSONObject fetchJson(Object... args) {

        // Any failure, including a bad cast, network error or invalid JSON, becomes null so
        // callers only need a null check.
        try {

            return postForm((String) args[0], (List<w>) args[1]);

        } catch (Throwable e) {
            Logger.logVerboseThrowable(TAG, "", e);
            return null;
        }
    }

    private JSONObject postForm(String url, List<w> nameValuePairs) throws IOException, JSONException {

        h httpclient = new h();

        g httppost = new g(url);

        httppost.a(new org.apache.a.b.a.a_2(nameValuePairs, "UTF-8"));

        r response = httpclient.execute(httppost);

        // A non-200 status yields null, the same as a failure, without reading the body.
        if (response.a().b() != 200) {
            return null;
        }

        // Read the content stream
        byte[] byteArray = d.b(response.b());
        // The body is decoded as UTF-8 to match the encoding of the form.
        String jsonString = new String(byteArray, "UTF-8");

        Logger.logVerbose(TAG, "jsonString = " + jsonString);

        JSONObject jObj = new JSONObject(jsonString);
        return jObj;
    }

}
