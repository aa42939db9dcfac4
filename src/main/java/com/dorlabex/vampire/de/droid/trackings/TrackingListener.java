/*
 * Hooks every tracker receives from the app: activity lifecycle, coin purchases, WebView page
 * loads and URL navigation, plus an optional install receiver.
 */
package com.dorlabex.vampire.de.droid.trackings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.webkit.WebView;

public interface TrackingListener {

    void onApplicationStart(Activity activity);

    void onCreate(Bundle savedInstanceState, Activity activity);

    void onResume(Activity activity);

    void onPause(Activity activity);

    void onStart(Activity activity);

    void onStop(Activity activity);

    void onCoinPurchased(Activity activity, int productPrice, float convertedPrice);

    void onPageFinished(WebView webView, String url);

    BroadcastReceiver createInstallReceiver();

    /**
     * True means handled; TrackingManager then stops asking later trackers.
     */
    boolean shouldOverrideUrlLoading(Activity activity, WebView webView, String url);
}
