/*
 * Turns incoming Firebase data messages into a local notification; tapping it opens MainActivity
 * with the message's URL. The data keys "text" and "url" supply the notification text and the URL
 * extra. Vibration and sound come from the user's settings in SettingActivity. Messages that carry
 * only a notification payload are logged, and this code shows no notification for them.
 */
package com.dorlabex.vampire.de.droid.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dorlabex.vampire.de.droid.MainActivity;
import com.dorlabex.vampire.de.droid.R;
import com.dorlabex.vampire.de.droid.SettingActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = MyFirebaseMessagingService.class.getName();

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            String url = remoteMessage.getData().get("url");
            // A missing key gives null, which is passed on unchanged.
            String text = remoteMessage.getData().get("text");

            showNotification(this, text, url);
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    private void showNotification(Context context, String text, String url) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("url", url);
        // SINGLE_TOP with CLEAR_TOP brings an existing MainActivity forward to receive the intent,
        // instead of stacking a new instance on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its url
        // extra, so a tap carries the latest message's URL.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        int notiFlags;
        if (SettingActivity.isVibrateEnabled(context)) {
            // Lights are always on; vibration is added only when the setting allows it.
            notiFlags = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
        } else {
            notiFlags = Notification.DEFAULT_LIGHTS;
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(0xFFFF00FF)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setAutoCancel(true)
                .setSound(SettingActivity.getRingtoneUri(context))
                .setDefaults(notiFlags)
                .setContentIntent(pendingIntent)
                ;

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 0 makes each new message replace the previous notification rather than add
        // another.
        notificationManager.notify(0, notificationBuilder.build());
    }
}
