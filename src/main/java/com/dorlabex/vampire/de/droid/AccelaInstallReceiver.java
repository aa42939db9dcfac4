/*
 * Passes one broadcast to every install receiver that TrackingManager supplied when this receiver
 * was constructed. AppTizerReceiver instances get the application context and a log line; all
 * others get the context as delivered.
 */
package com.dorlabex.vampire.de.droid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.install.AppTizerReceiver;

import com.dorlabex.vampire.de.droid.trackings.TrackingManager;

import java.util.HashSet;
import java.util.Set;

public class AccelaInstallReceiver extends BroadcastReceiver {
    /**
     * A HashSet, so a receiver that equals another is called only once, and the call order is not
     * fixed.
     */
    private Set<BroadcastReceiver> receivers = new HashSet<>();

    public AccelaInstallReceiver() {
        receivers.addAll(TrackingManager.getInstance().getInstallReceivers());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        for (BroadcastReceiver receiver : receivers) {
            if (receiver instanceof AppTizerReceiver) {
                Log.v(receiver.getClass().getName(), "AppTizer receive");
                receiver.onReceive(context.getApplicationContext(), intent);

            } else {
                receiver.onReceive(context, intent);
            }
        }
    }
}
