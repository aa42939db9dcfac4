/*
 * Robolectric tests that drive the activity's SoundManager against a local game server. setUp
 * prepares the device through Host, starts the server and builds MainActivity, and tearDown stops
 * whichever server the test left in the field. The first test serves real files and checks that
 * downloads are checked by MD5, that progress and completion reach the WebView as javascript:
 * URLs, and that the downloaded sounds then play. The second test seeds sounds through Host and
 * checks BGM switching and stopping, the two-second decide-sound throttle and the voice parameter
 * that mutes the menu sounds.
 */
package com.dorlabex.vampire.de.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import com.dorlabex.vampire.de.droid.sound.FileHasher;
import com.dorlabex.vampire.de.droid.sound.SoundManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import standin.GameServer;

/** The page's sound bridge: downloads from the sound server, BGM and sound effects. */
@RunWith(RobolectricTestRunner.class)
public class SoundTest {

    private GameServer server;
    private MainActivity activity;
    /**
     * The activity's own manager, so its download callbacks land in that activity's WebView, which
     * the tests read back.
     */
    private SoundManager sounds;

    @Before
    public void setUp() throws Exception {
        // Host setup runs before the activity is built, so the activity starts against the
        // prepared device and the server Host.server() started.
        Host.device();
        server = Host.server();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        sounds = activity.getSoundManager();
    }

    @After
    public void tearDown() {
        // The first test replaces the field with its own server, so this stops that one rather
        // than the one from setUp.
        server.stop();
    }

    /**
     * Writes content to soundDir/type+name and returns an entry in the type:name:md5 form that
     * startToLoadSounds takes; name carries its leading slash, so "bgm" and "/title.ogg" give
     * bgm/title.ogg and "bgm:/title.ogg:<md5>". The checksum is computed from the written file, so
     * it matches the bytes the server sends.
     */
    private String serve(File soundDir, String type, String name, String content) throws Exception {
        File file = new File(soundDir, type + name);
        // Creates the type subdirectory, without which Files.write would fail.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return type + ":" + name + ":" + FileHasher.computeMd5(file.getPath());
    }

    @Test
    public void soundsDownloadWithTheirChecksumAndTheProgressReachesThePage() throws Exception {
        File dir = Files.createTempDirectory("served").toFile();
        // Restarts the server on the port of MainActivity.baseUrl but serving from the temp
        // directory, so the downloads fetch the files written below.
        server.stop();
        server = new GameServer(android.net.Uri.parse(MainActivity.baseUrl).getPort(), dir);
        server.start();
        Host.media();
        // "title music" is 11 characters, so 300 repeats give a 3300-byte body, larger than the
        // other files.
        String bgm = serve(dir, "bgm", "/title.ogg", "title music".repeat(300));
        String se = serve(dir, "se", "/decision_mypage.ogg", "decide");
        // The regex swaps the trailing upper-case hex checksum for a fixed 32-digit value, so this
        // file downloads but fails its check.
        String broken = serve(dir, "se", "/menu_on.ogg", "menu on").replaceAll(":[0-9A-F]+$", ":0123456789ABCDEF0123456789ABCDEF");

        // The list also holds a voice entry with checksum "00" and an se entry with no checksum
        // field; the call must still return true and the run must still complete.
        assertTrue(sounds.startToLoadSounds(bgm + "," + se + "," + broken + ",voice:/x.ogg:00,se:/no_checksum"));
        // Collects the URLs loaded into the WebView up to the completion call, so the first one
        // can be checked as a progress update.
        List<String> loads = Host.loadsUntil(activity.getWebView(), "javascript:onSoundDownloadCompleted()", 20);
        assertTrue(loads.toString(), loads.get(0).startsWith("javascript:onSoundDownloadProgressUpdated("));
        assertEquals("javascript:onSoundDownloadCompleted()", loads.get(loads.size() - 1));

        assertTrue(Host.soundFile("bgm", "/title.ogg").isFile());
        assertTrue(Host.soundFile("se", "/decision_mypage.ogg").isFile());
        assertFalse("a file whose checksum differs is deleted", Host.soundFile("se", "/menu_on.ogg").exists());

        // The test takes the last entry in Host.players as the player updateBGM just started.
        sounds.updateBGM("/title.ogg");
        assertEquals(State.STARTED, shadowOf(Host.players.get(Host.players.size() - 1)).getState());
        // Moves the clock two seconds ahead so the decide sound is not held back by the throttle
        // the next test checks.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        sounds.playSEDecide();
        assertTrue(Host.played(activity, "/decision_mypage.ogg"));
    }

    @Test
    public void bgmSwitchesStopsAndTheVoiceSettingMutesMenuSounds() throws Exception {
        // Seeds two BGM and three SE files through Host, so playback is tested without the
        // download step.
        Host.sounds(activity, "bgm:/title.ogg", "bgm:/battle.ogg", "se:/decision_mypage.ogg", "se:/menu_on.ogg", "se:/hit.ogg");
        sounds.updateBGM("/title.ogg");
        MediaPlayer title = playerOf("/title.ogg");
        assertEquals(State.STARTED, shadowOf(title).getState());

        sounds.updateVsndBGM("/title.ogg");
        assertEquals("the same BGM keeps playing", State.STARTED, shadowOf(title).getState());

        // Switching to another BGM starts the new player at once but leaves the old one STARTED;
        // only after 1100 ms of main-looper time is it PAUSED.
        sounds.updateVsndBGM("/battle.ogg");
        MediaPlayer battle = playerOf("/battle.ogg");
        assertEquals(State.STARTED, shadowOf(title).getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(State.PAUSED, shadowOf(title).getState());
        assertEquals(State.STARTED, shadowOf(battle).getState());

        // "stop" is handled as a command rather than a file name: the current BGM is paused after
        // the same delay.
        sounds.updateVsndBGM("stop");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(State.PAUSED, shadowOf(battle).getState());

        sounds.updateSE("/hit.ogg");
        assertTrue(Host.played(activity, "/hit.ogg"));

        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        // With "010" the decide sound still plays, while "000" below mutes both decide and
        // menu-open sounds but not updateSE.
        sounds.updateVsndParam("010");
        sounds.playSEDecide();
        assertTrue(Host.played(activity, "/decision_mypage.ogg"));
        // 1999 ms after the last decide sound it is still held back, so the throttle window is at
        // least 2000 ms.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1999));
        sounds.playSEDecide();
        assertFalse("the decide sound plays at most once in 2 s", Host.played(activity, "/decision_mypage.ogg"));

        // Another two seconds pass so the throttle is not what keeps the decide sound silent
        // below.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        sounds.updateVsndParam("000");
        sounds.playSEDecide();
        sounds.playSEMenuOpen();
        assertFalse(Host.played(activity, "/decision_mypage.ogg"));
        assertFalse(Host.played(activity, "/menu_on.ogg"));
        sounds.updateSE("/hit.ogg");
        assertTrue("the page's own sound effects still play", Host.played(activity, "/hit.ogg"));
    }

    /**
     * Matches each player's DataSource against the BGM file's path, so only BGM players are found;
     * throws when none of Host.players uses that file.
     */
    private static MediaPlayer playerOf(String name) {
        for (MediaPlayer player : Host.players) {
            if (org.robolectric.shadows.util.DataSource.toDataSource(Host.soundFile("bgm", name).getPath())
                    .equals(shadowOf(player).getDataSource())) {
                return player;
            }
        }
        throw new AssertionError("no player for " + name);
    }
}
