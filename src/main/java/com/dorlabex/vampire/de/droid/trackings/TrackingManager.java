/*
 * Broadcasts app events to a fixed list of trackers built once by the singleton: Tapjoy first,
 * then VungleTracker. Lifecycle, purchase and page-load calls reach every tracker in that order.
 * URL overrides stop at the first tracker that claims the URL, and install receivers are gathered
 * from all of them with nulls dropped. Implementing the same interface lets callers treat the
 * whole list as one tracker.
 */
package com.dorlabex.vampire.de.droid.trackings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

public class TrackingManager implements TrackingListener {

    /**
     * Created eagerly when the class initializes, which also constructs both trackers and loads
     * their resource-backed static fields.
     */
    private static final TrackingManager instance = new TrackingManager();
    private final List<TrackingListener> trackers = new ArrayList<>();

    // Private constructor prevents instantiation from other classes
    private TrackingManager() {
        // List order matters: a URL Tapjoy claims, such as one with both opentapjoypage and
        // openvungle, never reaches VungleTracker, so no ad plays.
        trackers.add(new Tapjoy());
        trackers.add(new VungleTracker());
    }

    public static TrackingManager getInstance() {
        return instance;
    }

    @Override
    public void onApplicationStart(Activity activity) {
        for (TrackingListener tracker : trackers) {
            tracker.onApplicationStart(activity);
        }
    }

    @Override
    public void onCoinPurchased(Activity activity, int productPrice, float convertedPrice) {
        for (TrackingListener tracker : trackers) {
            tracker.onCoinPurchased(activity, productPrice, convertedPrice);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState, Activity activity) {
        for (TrackingListener tracker : trackers) {
            tracker.onCreate(savedInstanceState, activity);
        }
    }

    @Override
    public void onResume(Activity activity) {
        for (TrackingListener tracker : trackers) {
            tracker.onResume(activity);
        }
    }

    @Override
    public void onPause(Activity activity) {
        for (TrackingListener tracker : trackers) {
            tracker.onPause(activity);
        }
    }

    @Override
    public void onStart(Activity activity) {
        for (TrackingListener tracker : trackers) {
            tracker.onStart(activity);
        }
    }

    @Override
    public void onStop(Activity activity) {
        for (TrackingListener tracker : trackers) {
            tracker.onStop(activity);
        }
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        for (TrackingListener tracker : trackers) {
            tracker.onPageFinished(webView, url);
        }
    }

    @Override
    public BroadcastReceiver createInstallReceiver() {
        // Callers use getInstallReceivers instead; with the two trackers here both returning null,
        // that list comes back empty.
        return null;
    }

    public List<BroadcastReceiver> getInstallReceivers(){
        List<BroadcastReceiver> retReceiver = new ArrayList<BroadcastReceiver>();
        for (TrackingListener tracker : trackers) {
            BroadcastReceiver receiver = tracker.createInstallReceiver();
            if(receiver != null){
                retReceiver.add(receiver);
            }
        }
        return retReceiver;
    }

    @Override
    public boolean shouldOverrideUrlLoading(Activity activity, WebView webView, String url) {
        // Stays false unless some tracker returns true; for example, a tapjoy_ppe=1 URL without
        // openvungle gets false from Tapjoy and from VungleTracker.
        boolean isOverride = false;
        for (TrackingListener tracker : trackers) {
            if(tracker.shouldOverrideUrlLoading(activity, webView, url)){
                isOverride = true;
                break;
            }
        }
        return isOverride;
    }
}
