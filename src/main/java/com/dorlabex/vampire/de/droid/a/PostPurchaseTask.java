/*
 * Sends a purchase's signed data and signature, plus the device uuid, as a form POST on a
 * background thread and turns the server's JSON reply into a page URL for the listener. Any caught
 * HTTP, IO or JSON failure, or a status other than 200, is replaced by a fixed error object, so
 * the listener reports success only when the reply's "rc" is "OK". buildQueryUrl strips "rc" and
 * writes the remaining fields as query parameters under the base URL.
 */
package com.dorlabex.vampire.de.droid.a;

import android.app.Activity;
import android.os.AsyncTask;

import com.dorlabex.vampire.de.droid.MainActivity;
import com.dorlabex.vampire.de.droid.a.a.Purchase;
import com.dorlabex.vampire.de.droid.misc.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PostPurchaseTask extends AsyncTask<Void, Void, JSONObject> {

    private static final String TAG = PostPurchaseTask.class.getSimpleName();

    private Activity activity;
    private Purchase purchase;
    private String url;

    private PostResultListener listener;

    public interface PostResultListener {
        public void onPostResult(boolean success, Purchase purchase, String url);
    }

    public PostPurchaseTask(Activity activity, String url,
                            Purchase purchase, PostResultListener listener) {
        this.activity = activity;
        this.url = url;
        this.purchase = purchase;
        this.listener = listener;
    }

    /**
     * Error object whose fields, once rc is removed, produce the coin purchase error action URL.
     */
    private JSONObject buildErrorResponse() {
        JSONObject res;
        try {
            res = new JSONObject();
            res.put("rc", "ERROR");
            res.put("_p", "actions");
            res.put("_r", "coin_purchase_error");
        }catch(JSONException e) {
            Logger.logVerboseThrowable(TAG, "", e);
            res = null;
        }

        return res;
    }

    @Override
    protected JSONObject doInBackground(Void... voids) {
        try {
            return postPurchaseData();
        } catch (ClientProtocolException httpException) {
            Logger.logVerboseThrowable(TAG, "", httpException);
        } catch(IOException ioException) {
            Logger.logVerboseThrowable(TAG, "", ioException);
        } catch(JSONException jsonException) {
            Logger.logVerboseThrowable(TAG, "", jsonException);
        }

        return buildErrorResponse();
    }

    private JSONObject postPurchaseData() throws IOException, JSONException {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

        params.add(new BasicNameValuePair("uuid", MainActivity.getUuid()));
        params.add(new BasicNameValuePair("signed_data", purchase.getSignedData()));
        params.add(new BasicNameValuePair("signature", purchase.getSignature()));

        HttpPost httpPost = new HttpPost(url);

        // The parameters are form-encoded as UTF-8 and sent as the POST body.
        httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

        HttpResponse httpResponse = httpClient.execute(httpPost);

        JSONObject json;
        int statusCode = httpResponse.getStatusLine().getStatusCode();
        // Any status other than 200, including other 2xx codes, becomes the error object without
        // the body being read.
        if(statusCode != 200) {
            json = buildErrorResponse();
        } else {
            byte[] bytes = EntityUtils.toByteArray(httpResponse.getEntity());
            String jsonString = new String(bytes, "UTF-8");

            Logger.logVerbose(TAG, "jsonString = " + jsonString);

            // A body that is not a JSON object throws JSONException, which doInBackground catches.
            json = new JSONObject(jsonString);
        }

        return json;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        deliverResult(result);

    }

    protected void deliverResult(final JSONObject result) {
        super.onPostExecute(result);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                String rc = result.optString("rc");
                // Success means rc equals "OK" exactly; a missing rc gives the empty string and
                // counts as failure.
                listener.onPostResult("OK".equals(rc), purchase,
                        buildQueryUrl(result));
            }
        });
    }

    // Builds a page URL whose query holds the response fields, without "rc".
    public static String buildQueryUrl(JSONObject params) {

        // Removes rc from the object passed in, so the caller's JSON no longer holds it;
        // deliverResult reads rc before calling this.
        params.remove("rc");

        StringBuilder sb = new StringBuilder();
        sb.append(MainActivity.baseUrl);
        sb.append("r?");
        Iterator<String> keys = params.keys();
        // Example: {"_p":"actions","_r":"coin_purchase_error"} gives baseUrl +
        // "r?_p=actions&_r=coin_purchase_error", in iterator order and with values not
        // URL-encoded.
        while (keys.hasNext()) {
            String key = keys.next();
            String val = params.optString(key);
            sb.append(key);
            sb.append("=");
            sb.append(val);
            sb.append("&");
        }
        // Drops the trailing "&"; with no keys left it drops the "?" instead, leaving baseUrl +
        // "r".
        sb.deleteCharAt(sb.length() - 1);

        return sb.toString();
    }
}
