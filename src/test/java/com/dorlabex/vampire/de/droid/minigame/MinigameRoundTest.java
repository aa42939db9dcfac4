/*
 * Plays a whole minigame round. A RINGO link in MainActivity starts AdvertiseActivity for result
 * 4321, its start button fetches a challenge and launches GameActivity, and the game finishes with
 * a score after at least 20 s of looper time. AdvertiseActivity then shows the score and finishes,
 * and MainActivity stores the challenge in the MinigameChallenge preferences and loads
 * minigame_end_android with the id and the Blowfish hash of the score. The second test serves a
 * 503 and then an unusable 200 body; both must show the network error dialog without starting the
 * game.
 */
package com.dorlabex.vampire.de.droid.minigame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;

import com.dorlabex.vampire.de.droid.Host;
import com.dorlabex.vampire.de.droid.MainActivity;
import com.dorlabex.vampire.de.droid.R;
import com.dorlabex.vampire.de.droid.minigame.ringo.AdvertiseActivity;
import com.dorlabex.vampire.de.droid.minigame.ringo.GameActivity;
import com.dorlabex.vampire.de.droid.misc.BlowfishEncryptor;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;

import host.HostSurfaceView;
import standin.GameServer;

/** A whole minigame round, from the RINGO link to the end URL with the score's hash. */
@RunWith(RobolectricTestRunner.class)
public class MinigameRoundTest {

    /**
     * Follows the RINGO link and builds AdvertiseActivity from the intent MainActivity started,
     * after checking it used request code 4321.
     */
    private static AdvertiseActivity openAdvertise(MainActivity main) {
        shadowOf(main.getWebView()).getWebViewClient().shouldOverrideUrlLoading(main.getWebView(), MainActivity.baseUrl + "r?_r=RINGO");
        IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(4321, open.requestCode);
        return Robolectric.buildActivity(AdvertiseActivity.class, open.intent).setup().get();
    }

    @Test
    public void aRoundPlaysItsTwentySecondsAndSendsTheHashedScore() throws Exception {
        Host.device();
        GameServer server = Host.server();
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            AdvertiseActivity advertise = openAdvertise(main);
            // The screen stays visible while the challenge is fetched; once the game activity is
            // requested, the progress bar is hidden.
            advertise.onClickStart(null);
            assertEquals(View.VISIBLE, advertise.findViewById(R.id.screen).getVisibility());
            Host.waitFor(() -> shadowOf(advertise).peekNextStartedActivityForResult() != null, 10);
            assertEquals(View.INVISIBLE, advertise.findViewById(R.id.progressBar).getVisibility());
            IntentForResult play = shadowOf(advertise).getNextStartedActivityForResult();
            assertEquals(GameActivity.class.getName(), play.intent.getComponent().getClassName());

            GameActivity game = Robolectric.buildActivity(GameActivity.class, play.intent).setup().get();
            SurfaceHolder holder = game.getSurfaceView().getHolder();
            // The surface holder is a HostSurfaceView.FakeSurfaceHolder, so each registered
            // callback is told the surface was created by hand.
            for (SurfaceHolder.Callback callback : ((HostSurfaceView.FakeSurfaceHolder) holder).getCallbacks()) {
                callback.surfaceCreated(holder);
            }
            long start = android.os.SystemClock.uptimeMillis();
            // Each poll advances the main looper by 40 ms until the game finishes, and at least
            // 20000 ms of uptime must have passed by then.
            Host.waitFor(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
                return game.isFinishing();
            }, 60);
            assertTrue(android.os.SystemClock.uptimeMillis() - start >= 20000);
            assertEquals(Activity.RESULT_OK, shadowOf(game).getResultCode());
            Intent result = shadowOf(game).getResultIntent();
            int score = result.getIntExtra("score", -1);
            assertTrue(score >= 0);

            shadowOf(advertise).receiveResult(play.intent, Activity.RESULT_OK, result);
            assertEquals(View.VISIBLE, advertise.findViewById(R.id.result_layout).getVisibility());
            assertEquals(Integer.toString(score), ((TextView) advertise.findViewById(R.id.score)).getText().toString());
            // With a single round played, rank0 shows the score and rank4 stays "-".
            assertEquals(Integer.toString(score), ((TextView) advertise.findViewById(R.id.rank0)).getText().toString());
            assertEquals("-", ((TextView) advertise.findViewById(R.id.rank4)).getText().toString());
            // The finish button starts disabled, is enabled within 5 and the activity then
            // finishes on its own within 8.
            assertFalse(advertise.findViewById(R.id.fin_btn).isEnabled());
            Host.waitFor(() -> advertise.findViewById(R.id.fin_btn).isEnabled(), 5);
            Host.waitFor(advertise::isFinishing, 8);

            // Hands AdvertiseActivity's result to MainActivity, which stores the round and loads
            // the end URL.
            shadowOf(main).receiveResult(new Intent(main, AdvertiseActivity.class), shadowOf(advertise).getResultCode(),
                    shadowOf(advertise).getResultIntent());
            SharedPreferences saved = main.getSharedPreferences("MinigameChallenge", 0);
            long id = saved.getLong("id", 0);
            assertTrue(id > 0);
            assertEquals(score, saved.getInt("result", -1));
            // The hash is BlowfishEncryptor.encrypt with the saved challenge as first argument and
            // the score's decimal string as second.
            assertEquals(MainActivity.baseUrl + "r?_r=minigame_end_android&id=" + id + "&hash="
                    + BlowfishEncryptor.encrypt(saved.getString("challenge", null), Integer.toString(score)),
                    shadowOf(main.getWebView()).getLastLoadedUrl());
        } finally {
            server.stop();
        }
    }

    @Test
    public void anUnusableChallengeShowsTheNetworkError() throws Exception {
        Host.device();
        HttpServer broken = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                android.net.Uri.parse(MainActivity.baseUrl).getPort()), 0);
        // Held in an array so the handler reads the status set for each round.
        int[] status = {503};
        broken.createContext("/", exchange -> {
            byte[] body = "maintenance".getBytes();
            exchange.sendResponseHeaders(status[0], body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        broken.start();
        try {
            AdvertiseActivity advertise = openAdvertise(Robolectric.buildActivity(MainActivity.class).setup().get());
            // A 503 and then a 200 with a "maintenance" body must both end in the network error
            // dialog.
            for (int answer : new int[]{503, 200}) {
                status[0] = answer;
                // Resetting first ensures the dialog checked is the one from this round.
                ShadowAlertDialog.reset();
                advertise.onClickStart(null);
                Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10);
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                assertEquals(advertise.getString(R.string.network_error), shadowOf(dialog).getTitle().toString());
                assertEquals(View.INVISIBLE, advertise.findViewById(R.id.screen).getVisibility());
                assertEquals(null, shadowOf(advertise).getNextStartedActivityForResult());
            }
        } finally {
            // stop(1) gives open exchanges up to one second to finish.
            broken.stop(1);
        }
    }
}
