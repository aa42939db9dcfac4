/*
 * Tests push handling. A message sent to MyFirebaseMessagingService becomes a notification whose
 * defaults and sound follow the settings, and tapping it opens MainActivity at the message's url.
 * MyFirebaseInstanceIDService posts the token as token_post_android with the device uuid. Against
 * a server that always answers 503, TokenRegistrar tries five times with doubling gaps, and the
 * next MainActivity start posts the kept token.
 */
package com.dorlabex.vampire.de.droid.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.CheckBoxPreference;

import com.dorlabex.vampire.de.droid.Host;
import com.dorlabex.vampire.de.droid.MainActivity;
import com.dorlabex.vampire.de.droid.R;
import com.dorlabex.vampire.de.droid.SettingActivity;
import com.google.firebase.iid.FirebaseInstanceId;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.GameServer;

/** Settings, push messages and the push token's registration. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private Context app;

    @Before
    public void setUp() {
        Host.device();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Starts the service with a message carrying from, url and text extras and returns the newest
     * notification the NotificationManager shows.
     */
    private Notification receive(String url, String text) {
        Intent message = new Intent().putExtra("from", "sender").putExtra("url", url).putExtra("text", text);
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        return shown.get(shown.size() - 1);
    }

    @Test
    public void settingsChooseTheSoundAndVibrationOfTheNotification() {
        Notification first = receive(MainActivity.baseUrl + "r?_r=oshirase_top", "A letter arrived");
        // With default settings the notification vibrates and flashes lights but has no default
        // sound.
        assertEquals(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS, first.defaults);

        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ((CheckBoxPreference) settings.findPreference(app.getString(R.string.pref_key_vibrate))).setChecked(false);
        // Unchecking vibrate drops DEFAULT_VIBRATE, and the ringtone stored as a content URI
        // becomes the notification's sound.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_key_ringtone), "content://media/internal/audio/media/7").commit();
        assertEquals(Uri.parse("content://media/internal/audio/media/7"), SettingActivity.getRingtoneUri(app));

        Notification second = receive(MainActivity.baseUrl + "r?_r=oshirase_top", "Another letter");
        assertEquals(Notification.DEFAULT_LIGHTS, second.defaults);
        assertEquals(Uri.parse("content://media/internal/audio/media/7"), second.sound);
    }

    @Test
    public void aMessageShowsANotificationThatOpensMainAtItsUrl() {
        String url = MainActivity.baseUrl + "r?_r=present_top";
        Notification notification = receive(url, "A present for you");
        assertEquals("A present for you", shadowOf(notification).getContentText().toString());
        assertEquals(app.getString(R.string.app_name), shadowOf(notification).getContentTitle().toString());
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);

        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // Exactly these two flags, so tapping brings the existing MainActivity to the top.
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP, open.getFlags());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        // MainActivity started with that intent loads the message's url in its WebView.
        assertEquals(url, shadowOf(main.getWebView()).getLastLoadedUrl());
    }

    @Test
    public void aNewTokenIsPostedWithTheDeviceUuid() throws Exception {
        GameServer server = Host.server();
        try {
            Robolectric.buildService(MyFirebaseInstanceIDService.class).create().startCommand(0, 1);
            Host.waitFor(() -> !server.received().isEmpty(), 10);
            Map<String, String> post = server.received().get(0);
            assertEquals("token_post_android", post.get("_r"));
            assertEquals(FirebaseInstanceId.getInstance().getToken(), post.get("token"));
            assertEquals(MainActivity.getUuid(), post.get("uuid"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void withTheServerDownFiveTriesBackOffThenTheTokenWaitsForTheNextStart() throws Exception {
        List<Long> tries = new CopyOnWriteArrayList<>();
        int port = Uri.parse(MainActivity.baseUrl).getPort();
        // Binds on loopback at baseUrl's port and answers every request with 503 and no body
        // (length -1).
        HttpServer down = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        down.createContext("/", exchange -> {
            // Only requests carrying token=kept-token are timed, using Host.realNow.
            if (new String(exchange.getRequestBody().readAllBytes()).contains("token=kept-token")) {
                tries.add(Host.realNow());
            }
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        down.start();
        try {
            TokenRegistrar.register("kept-token");
            Host.waitFor(() -> tries.size() == 5, 60);
            Thread.sleep(500);
        } finally {
            down.stop(0);
        }
        // For i from 1 to 3 the gap before try i must be at least 2000·2^(i-1) ms and the next gap
        // about twice it, within 400 ms: at least 2 s, 4 s and 8 s, then about 16 s.
        for (int i = 1; i < 4; i++) {
            long gap = tries.get(i) - tries.get(i - 1);
            long next = tries.get(i + 1) - tries.get(i);
            assertTrue(tries.toString(), gap >= 2000 * (1 << (i - 1)) && Math.abs(next - 2 * gap) < 400);
        }

        GameServer server = Host.server();
        try {
            // After the failed tries the token was kept, and this start posts it to the working
            // server.
            Robolectric.buildActivity(MainActivity.class).setup();
            Host.waitFor(() -> !server.received().isEmpty(), 10);
            assertEquals("kept-token", server.received().get(0).get("token"));
        } finally {
            server.stop();
        }
    }
}
