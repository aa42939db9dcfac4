package com.dorlabex.vampire.de.droid;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import com.dorlabex.vampire.de.droid.sound.FileHasher;
import com.dorlabex.vampire.de.droid.sound.SoundManager;

import android.media.SoundPool;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import standin.GameServer;

/** The host's part in the tests: what a device, its user and the game's server would do. */
public final class Host {

    private Host() {
    }

    /** A device whose user has granted the phone-state permission and that has an ANDROID_ID. */
    public static void device() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // A fixed ANDROID_ID, so every run presents the same device.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
    }

    /** The game server stand-in on the port url_base names, serving sounds from a new folder. */
    public static GameServer server() throws Exception {
        // A fresh temporary folder on each call, so sounds from earlier runs are never served.
        File sounds = Files.createTempDirectory("sounds").toFile();
        // A base URL without an explicit port gives -1 here.
        GameServer server = new GameServer(Uri.parse(MainActivity.baseUrl).getPort(), sounds);
        server.start();
        return server;
    }

    /** Runs the main looper until the condition holds, for at most the given seconds. */
    public static void waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        // Timed with realNow, since the tests drive the app's own clock and it may stand still.
        long end = realNow() + seconds * 1000L;
        while (true) {
            // idle() runs only tasks already posted. Results from background threads are picked up
            // on a later turn.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (realNow() > end) {
                throw new AssertionError("timed out after " + seconds + " s");
            }
            // Gives background threads time to post their results.
            Thread.sleep(20);
        }
    }

    /** The media players the app made since the last sounds() call, newest last. */
    public static final java.util.List<android.media.MediaPlayer> players = new java.util.ArrayList<>();

    /** Media the host can play: every data source the app hands a player is a 60 s clip. */
    public static void media() {
        players.clear();
        // Every data source gets a 60000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Players are recorded as they are created, so the last one is the newest.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /** The BGM playing now fades out over a second and pauses. */
    public static void assertBgmStops() {
        // Takes the player made last as the BGM; an empty list throws.
        android.media.MediaPlayer bgm = players.get(players.size() - 1);
        org.junit.Assert.assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(bgm).getState());
        // 1100 ms covers the one-second fade with a margin.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
        org.junit.Assert.assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(bgm).getState());
    }

    /** Sounds already downloaded, as "type:name" entries, and handed to the sound manager. */
    public static void sounds(MainActivity activity, String... entries) throws Exception {
        media();
        StringBuilder tsv = new StringBuilder();
        for (String entry : entries) {
            // An entry must hold one type and one name. Without ':' this throws, and a name
            // containing ':' is cut at it.
            String[] typeName = entry.split(":");
            File file = soundFile(typeName[0], typeName[1]);
            // Each file holds its own entry text, so files differ and have distinct MD5s.
            Files.write(file.toPath(), entry.getBytes(StandardCharsets.UTF_8));
            // Builds, for example, "se:hit:<md5>,bgm:title:<md5>": entries joined by commas, each
            // followed by ':' and the MD5 of its file.
            tsv.append(tsv.length() == 0 ? "" : ",").append(entry).append(':').append(FileHasher.computeMd5(file.getPath()));
        }
        activity.getSoundManager().startToLoadSounds(tsv.toString());
    }

    public static File soundFile(String type, String name) {
        // Type and name run together with each '/' as "__": "se" and "ui/click" give "seui__click"
        // in the files folder.
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), type + name.replaceAll("/", "__"));
    }

    /** Whether the sound effect was played since the last call. */
    public static boolean played(MainActivity activity, String name) throws Exception {
        // soundPool is private in SoundManager, so it is read by reflection; renaming the field
        // breaks this.
        Field field = SoundManager.class.getDeclaredField("soundPool");
        field.setAccessible(true);
        SoundPool pool = (SoundPool) field.get(activity.getSoundManager());
        boolean played = shadowOf(pool).wasPathPlayed(soundFile("se", name).getPath());
        // Cleared so the next call only sees plays made after this one.
        shadowOf(pool).clearPlayed();
        return played;
    }

    /** Runs the main looper task by task until the WebView loads a URL with the prefix; returns the URLs it loaded. */
    public static java.util.List<String> loadsUntil(android.webkit.WebView webView, String prefix, int seconds) throws InterruptedException {
        java.util.List<String> loads = new java.util.ArrayList<>();
        long end = realNow() + seconds * 1000L;
        String last = shadowOf(webView).getLastLoadedUrl();
        // Stops only when at least one new load was seen and the latest URL has the prefix, so a
        // URL loaded before the call does not count.
        while (last == null || !last.startsWith(prefix) || loads.isEmpty()) {
            if (realNow() > end) {
                throw new AssertionError("timed out; loaded " + loads);
            }
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                // One task at a time, so each URL can be recorded before the next load replaces
                // it.
                shadowOf(Looper.getMainLooper()).runOneTask();
            } else {
                Thread.sleep(5);
            }
            String now = shadowOf(webView).getLastLoadedUrl();
            // Loads of the same URL in a row are recorded once.
            if (now != null && !now.equals(last)) {
                loads.add(now);
            }
            last = now;
        }
        return loads;
    }

    /** The wall clock; the app's own System clock is the host's, which the tests drive. */
    public static long realNow() {
        return java.time.Instant.now().toEpochMilli();
    }

    /** A device with the store: its billing service is found and binds to the given binder. */
    public static void store(android.os.IBinder billing) {
        // Registers a service for the same action and package that IabHelper.startSetup resolves.
        Application app = RuntimeEnvironment.getApplication();
        android.content.Intent bind = new android.content.Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending");
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.serviceInfo = new android.content.pm.ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        // Binding with this intent then hands the given binder to IabHelper's onServiceConnected.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new android.content.ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), billing);
    }
}
