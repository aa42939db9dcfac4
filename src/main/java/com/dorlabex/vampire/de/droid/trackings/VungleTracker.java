/*
 * Plays Vungle video ads on request from the WebView page. At application start the shared
 * VunglePub is initialized with one placement, and resume and pause are forwarded to it. A URL
 * containing openvungle triggers playback of that placement if an ad is ready. Other hooks do
 * nothing.
 */
package com.dorlabex.vampire.de.droid.trackings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.webkit.WebView;

import com.dorlabex.vampire.de.droid.MainActivity;
import com.dorlabex.vampire.de.droid.R;
import com.dorlabex.vampire.de.droid.misc.Logger;
import com.dorlabex.vampire.de.droid.misc.MiscUtils;
import com.vungle.publisher.VungleInitListener;
import com.vungle.publisher.VunglePub;

public class VungleTracker implements TrackingListener{

    /**
     * Read once from string resources when the class initializes.
     */
    private static final String vungleAppId = MiscUtils.getStringRes(R.string.vungle_app_id);
    private static final String vunglePlacementId = MiscUtils.getStringRes(R.string.vungle_placement_id);

    private final String tag = toString();

    final VunglePub vunglePub = VunglePub.getInstance();

    @Override
    public void onApplicationStart(Activity activity) {
        // Only this placement is registered, and playAd checks and plays the same ID.
        final String[] placements = {vunglePlacementId};

        // Uses the activity passed at application start; the listener only logs, so a failed init
        // is not retried here.
        vunglePub.init(activity, vungleAppId, placements, new VungleInitListener() {
            @Override
            public void onSuccess() {
                Logger.logVerbose(tag, "onSuccess!");
            }

            @Override
            public void onFailure(Throwable throwable) {
                Logger.logVerbose(tag, "onFailure!");
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState, Activity activity) {

    }

    @Override
    public void onResume(Activity activity) {
        vunglePub.onResume();
    }

    @Override
    public void onPause(Activity activity) {
        vunglePub.onPause();
    }

    @Override
    public void onStart(Activity activity) {

    }

    @Override
    public void onStop(Activity activity) {

    }

    @Override
    public void onCoinPurchased(Activity activity, int productPrice, float convertedPrice) {

    }

    @Override
    public void onPageFinished(WebView webView, String url) {

    }

    @Override
    public BroadcastReceiver createInstallReceiver() {
        return null;
    }

    @Override
    public boolean shouldOverrideUrlLoading(Activity activity, WebView webView, String url) {
        if (url.indexOf("openvungle") >= 0){
            // Background music is stopped only when the host is MainActivity, and before the ad
            // check, so it stops even if no ad plays.
            if(activity instanceof MainActivity){
                ((MainActivity)activity).getSoundManager().stopBGM();
            }
            Logger.logVerbose(tag, "shouldOverrideUrlLoading -> playAd");
            playAd();
        }
        // Returns false even after starting an ad, so TrackingManager does not treat the URL as
        // handled.
        return false;
    }

    private void playAd(){
        Logger.logVerbose(tag, "playAd()");

        // With no playable ad nothing happens: no retry and no fallback, and the earlier stopBGM
        // is not undone here.
        if (vunglePub.isAdPlayable( vunglePlacementId ) )
        {
            Logger.logVerbose(tag, "playing...");
            // Have Global options be applied each time an ad is played.
            vunglePub.playAd( vunglePlacementId, vunglePub.getGlobalAdConfig() );
        }
    }
}
