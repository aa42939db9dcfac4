/*
 * Stand-in for the Vungle SDK (no Vungle here): it starts, and it never has an ad to play.
 */
package com.vungle.publisher;

import android.content.Context;

public class VunglePub {

    private static final VunglePub instance = new VunglePub();

    private final AdConfig globalAdConfig = new AdConfig();

    public static VunglePub getInstance() {
        return instance;
    }

    public void init(Context context, String appId, String[] placements, VungleInitListener listener) {
        // Succeeds at once, whatever the app id; Vungle's can fail.
        listener.onSuccess();
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public boolean isAdPlayable(String placementId) {
        return false;
    }

    public void playAd(String placementId, AdConfig config) {
    }

    public AdConfig getGlobalAdConfig() {
        return globalAdConfig;
    }
}
