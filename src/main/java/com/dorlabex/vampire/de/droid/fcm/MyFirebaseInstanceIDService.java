/*
 * Forwards each refreshed Firebase instance ID token to TokenRegistrar, which registers it with
 * the app server.
 */
package com.dorlabex.vampire.de.droid.fcm;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = MyFirebaseInstanceIDService.class.getName();

    /**
     * Called when the InstanceID token is updated.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token: " + refreshedToken);

        // A null token is skipped; registration runs only for an actual value.
        if (refreshedToken != null) {
            TokenRegistrar.register(refreshedToken);
        }
    }
}
