/*
 * Keeps the impression and click counts for one ad id in shared preferences and syncs them with
 * the server. Each increment reloads the stored values, updates them and saves them again under
 * the object's lock. Counts start at -1 until the server confirms the ad. The first impression
 * sends an init request instead of counting, and a reply with rc "OK" stores the server's counts.
 * After that, impressions trigger at most one stats post per day, and a reply with rc "SYNC"
 * overwrites the local counts.
 */
package com.dorlabex.vampire.de.droid.adv;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorlabex.vampire.de.droid.MainActivity;
import com.dorlabex.vampire.de.droid.misc.Logger;
import com.dorlabex.vampire.de.droid.misc.MyApplication;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class AdvStorage {

    /**
     * Mixing in the base URL's hash gives each server its own preferences file, so the counts for
     * one server stay apart from another's.
     */
    private static final String PREFS_NAME = AdvStorage.class.getSimpleName() + MainActivity.baseUrl.hashCode();

    private long advId;
    /**
     * -1 marks a count the server has not supplied yet; isLoaded needs both counts to be set.
     */
    private long imps = -1;
    private long clicks = -1;
    /**
     * Defaults to construction time, so a new ad posts its first stats only a full day later,
     * unless a stored time replaces this value.
     */
    private Date lastPost = new Date();

    public AdvStorage(long advId) {
        this.advId = advId;
    }

    /**
     * A null result from a failed request, or an rc other than the expected one, leaves the counts
     * unchanged. Otherwise the server values replace the local ones and are saved.
     */
    private void applyRemoteCounts(JSONObject result, String expectRc) {

        if (result != null && expectRc.equals(result.optString("rc"))) {

            synchronized (this) {
                imps = result.optLong("imps");
                clicks = result.optLong("clicks");

                save();
            }
        }
    }

    private void sendAsync(final String url, final List<NameValuePair> nameValuePairs, final String expectRc) {

        Logger.logVerbose(this.toString(), "send: " + url);

        Thread workerThread = new Thread(new Runnable() {
            @Override
            public void run() {

                AdvRequestTask task = new AdvRequestTask() {
                    @Override
                    protected void onPostExecute(Object result) {
                        handleResult((JSONObject) result);
                    }

                    protected void handleResult(JSONObject result) {
                        super.onPostExecute(result);
                        // onPostExecute runs on the main thread, so applyRemoteCounts takes this
                        // object's lock before writing.
                        applyRemoteCounts(result, expectRc); // This is run in main thread.
                    }
                };

                task.execute(url, nameValuePairs);
            }
        });

        workerThread.run();
    }

    private boolean sendInitIfNeeded() {

        if (isLoaded()) {
            return false;
        }

        String initUrl = MainActivity.baseUrl + "r?_r=advs_init";

        List<NameValuePair> initPairs = new ArrayList<>();
        initPairs.add(new BasicNameValuePair("token", MainActivity.projectToken));
        initPairs.add(new BasicNameValuePair("uuid", MainActivity.getUuid()));
        initPairs.add(new BasicNameValuePair("id", advId + ""));

        sendAsync(initUrl, initPairs, "OK");

        return true;
    }

    private void postStatsIfDue() {

        if (!isPostDue()) {
            return;
        }

        // Stamped before sending, so a failed post still waits another full day before the next
        // try.
        lastPost = new Date();

        String postUrl = MainActivity.baseUrl + "r?_r=advs_post";

        List<NameValuePair> postPairs = new ArrayList<>();
        postPairs.add(new BasicNameValuePair("token", MainActivity.projectToken));
        postPairs.add(new BasicNameValuePair("uuid", MainActivity.getUuid()));
        postPairs.add(new BasicNameValuePair("id", advId + ""));
        // Sends the count the caller has just incremented.
        postPairs.add(new BasicNameValuePair("imps", imps + ""));
        postPairs.add(new BasicNameValuePair("clicks", clicks + ""));

        sendAsync(postUrl, postPairs, "SYNC");
    }

    public void incrementImps() {

        synchronized (this) {

            Logger.logVerbose(this.toString(), "incrementImps");

            load();

            // While the counts are not loaded, impressions are dropped and the init request is
            // sent again on each one, until a reply arrives.
            if (sendInitIfNeeded()) {
                // Initialize adv on the server. Ad counts are not yet affected.
            } else {
                imps++;
                postStatsIfDue();
                save();
            }
        }
    }

    public void incrementClicks() {
        synchronized (this) {

            Logger.logVerbose(this.toString(), "incrementClicks");

            load();

            // Clicks that arrive before the server has supplied counts are ignored, so clicks
            // stays at -1.
            if (isLoaded()) {
                clicks++;
                save();
            }
        }
    }


    /**
     * Keys are the property name followed by the id, for example "imps42" for ad 42, so many ads
     * share one preferences file.
     */
    private String appendId(String str) {
        return str + advId;
    }
    private String idKey(String propName) {
        return appendId(propName);
    }

    private void save() {

        final SharedPreferences settings = MyApplication.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();

        editor.putLong(idKey("advID"), advId);
        editor.putLong(idKey("imps"), imps);
        editor.putLong(idKey("clicks"), clicks);
        editor.putLong(idKey("lastPost"), lastPost.getTime());

        // commit writes synchronously, so the values are stored before the lock is released.
        editor.commit();

        Logger.logVerbose(this.toString(), "saved.");
    }

    private void load() {

        final SharedPreferences settings = MyApplication.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // The current field values serve as defaults, so an ad that was never saved keeps its -1
        // counts and its construction-time lastPost.
        advId = settings.getLong(idKey("advID"), advId);
        imps = settings.getLong(idKey("imps"), imps);
        clicks = settings.getLong(idKey("clicks"), clicks);
        lastPost = new Date(settings.getLong(idKey("lastPost"), this.lastPost.getTime()));

        Logger.logVerbose(this.toString(), "loaded.");
    }

    private boolean isLoaded() {
        return imps != -1 && clicks != -1;
    }

    // Due once a day.
    private boolean isPostDue() {
        // 86400000 ms is 24 hours. With lastPost at time T, a call at T + 86400001 ms is due; a
        // call at exactly T + 86400000 ms is not.
        return new Date().getTime() - lastPost.getTime() > 86400000L;
    }

    @Override
    public String toString() {
        return "AdvStorage [advID=" + advId + ", imps=" + imps + ", clicks=" + clicks + ", lastPost=" + lastPost + "]";
    }
}
