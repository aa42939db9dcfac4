/*
 * Tests MovieActivity with the media set up by Host.media. play fires surfaceCreated on every
 * callback of the surface's fake holder, which starts playback, then returns the newest player in
 * Host.players. The first test covers the 16:9 layout, the sound button's effect on the music
 * stream, the controls hiding and showing, and finishing on completion. The second opens the movie
 * from MainActivity's own intent, so the skip dialog's answer and the movie's result can be
 * followed back to the page MainActivity loads.
 */
package com.dorlabex.vampire.de.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

/** The intro movie. */
@RunWith(RobolectricTestRunner.class)
public class MovieActivityTest {

    private MovieActivity movie;

    @Before
    public void setUp() {
        Host.device();
        Host.media();
        movie = Robolectric.buildActivity(MovieActivity.class).setup().get();
    }

    /**
     * Playback begins only when the surface is created, so this must run before any player
     * assertion. The last entry in Host.players is the player this activity made.
     */
    private MediaPlayer play() {
        SurfaceView surface = movie.findViewById(R.id.surface);
        ShadowSurfaceView.FakeSurfaceHolder holder = (ShadowSurfaceView.FakeSurfaceHolder) surface.getHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return Host.players.get(Host.players.size() - 1);
    }

    private int musicVolume() {
        return ((AudioManager) movie.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * Returns the resource id the sound icon was created from, which tells movie_vol_on from
     * movie_vol_off.
     */
    private int soundIcon() {
        return shadowOf(((ImageView) movie.findViewById(R.id.img_btn_sound)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theMovieFitsSixteenByNinePlaysWithSoundAndItsControlsHide() throws Exception {
        SurfaceView surface = movie.findViewById(R.id.surface);
        // The surface's width over its height must be within 0.01 of 16/9, about 1.778.
        assertEquals(16 / 9.0, surface.getLayoutParams().width / (double) surface.getLayoutParams().height, 0.01);

        MediaPlayer player = play();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertEquals("the movie starts with its sound on", 5, musicVolume());
        View skip = movie.findViewById(R.id.img_btn_skip);
        assertEquals(View.VISIBLE, skip.getVisibility());
        // The skip button is still visible after a real 3.5 s wait and must turn GONE within
        // Host.waitFor's limit.
        Thread.sleep(3500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, skip.getVisibility());
        Host.waitFor(() -> skip.getVisibility() == View.GONE, 3);

        // Tapping the surface shows the controls again. Each sound-button press toggles the music
        // stream between 5 and 0, and the icon is read after a surface tap.
        surface.performClick();
        assertEquals(View.VISIBLE, skip.getVisibility());
        assertEquals(R.drawable.movie_vol_on, soundIcon());
        movie.findViewById(R.id.img_btn_sound).performClick();
        assertEquals(0, musicVolume());
        surface.performClick();
        assertEquals(R.drawable.movie_vol_off, soundIcon());
        movie.findViewById(R.id.img_btn_sound).performClick();
        assertEquals(5, musicVolume());

        // Playback completing finishes the activity.
        shadowOf(player).invokeCompletionListener();
        assertTrue(movie.isFinishing());
    }

    @Test
    public void backOrSkipAsksAndTheEndLoadsTutorialFinish() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main.getWebView()).getWebViewClient().onPageStarted(main.getWebView(), MainActivity.baseUrl + "r?_r=tutorial&MOVIE=ON", null);
        // The movie is built from the intent MainActivity started for a result, so its result can
        // later be delivered back to that MainActivity.
        movie = Robolectric.buildActivity(MovieActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        play();

        // Back is consumed and asks whether to skip; the negative answer keeps the movie running.
        assertTrue(movie.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(movie.getString(R.string.skip_movie), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(movie.isFinishing());

        // The skip button shows the same question, and the positive answer finishes the movie.
        movie.findViewById(R.id.img_btn_skip).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(movie.isFinishing());

        // RESULT_CANCELED delivered to MainActivity loads the tutorial page with "_finish" added
        // to its name and MOVIE=OFF.
        shadowOf(main).receiveResult(movie.getIntent(), Activity.RESULT_CANCELED, null);
        assertEquals(MainActivity.baseUrl + "r?_r=tutorial_finish&MOVIE=OFF", shadowOf(main.getWebView()).getLastLoadedUrl());
    }
}
