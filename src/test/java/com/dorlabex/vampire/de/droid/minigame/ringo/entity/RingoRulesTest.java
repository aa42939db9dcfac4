/*
 * Drives the ringo minigame under Robolectric by starting GameActivity, adding a fresh GameScene
 * to the singleton LayerManager and rendering frames by hand onto a 320x480 bitmap canvas. The
 * seconds passed to render walk the bear, while timers such as the round clock and the shrink
 * effect follow the shadow system clock moved by advance. Each test begins after two zero-second
 * frames and reads the player from GameScene.getInstance(). tearDown empties the LayerManager so
 * the next test's scene is the only layer.
 */
package com.dorlabex.vampire.de.droid.minigame.ringo.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.dorlabex.vampire.de.droid.Host;
import com.dorlabex.vampire.de.droid.R;
import com.dorlabex.vampire.de.droid.minigame.ringo.GameActivity;
import com.dorlabex.vampire.de.droid.minigame.ringo.layer.Layer;
import com.dorlabex.vampire.de.droid.minigame.ringo.layer.LayerManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/** The ringo game's rules, one frame at a time as the render thread draws them. */
@RunWith(RobolectricTestRunner.class)
public class RingoRulesTest {

    private final Canvas canvas = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
    private GameActivity activity;
    private PlayerSprite player;

    @Before
    public void setUp() {
        Host.device();
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        LayerManager.getInstance().add(new GameScene(), Layer.LayerPriority.EXTREMERY_HIGH);
        // Zero-second frames let the scene run without walking the bear, so the player's position
        // and timers stay as they started.
        frame(0);
        frame(0);
        player = GameScene.getInstance().getPlayer();
    }

    @After
    public void tearDown() {
        // LayerManager is a process-wide instance, so without this each test would render every
        // earlier test's scene too.
        LayerManager.getInstance().clear();
    }

    private void frame(float seconds) {
        LayerManager.getInstance().render(seconds, canvas);
    }

    /**
     * Only the shadow clock moves; the remaining time and the shrink effect are read against it,
     * not against the seconds given to frame.
     */
    private static void advance(long millis) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
    }

    /** An item that falls onto the bear: it is caught in the next frame. */
    private void fallOnBear(Collectible item) {
        // A frame runs between building the item and placing it, the same order the missed-apple
        // case below uses.
        frame(0);
        item.setPosition(player.getX(), player.getY());
        frame(0);
    }

    @Test
    public void applesScoreOnePlusTheStreakAndAMissedAppleResetsIt() {
        assertEquals(20000, player.getRemainingTime());
        fallOnBear(new RingItem());
        fallOnBear(new RingItem());
        fallOnBear(new RingItem());
        // Each apple scores one plus the streak before it: streaks 0, 1 and 2 give 1 + 2 + 3 = 6.
        assertEquals(1 + 2 + 3, player.getPoints());
        assertEquals(3, player.getStreak());

        RingItem missed = new RingItem();
        frame(0);
        // The apple lands at the far half of the 320-wide screen from the bear, at y 360, so it
        // cannot touch the bear.
        missed.setPosition(player.getX() < 160 ? 270 : 50, 360);
        frame(0);
        assertEquals(0, player.getStreak());
        fallOnBear(new RingItem());
        // With the streak back at 0 the next apple scores 1, so 6 + 1 = 7.
        assertEquals(7, player.getPoints());
    }

    @Test
    public void theTimeItemAddsUpToTenSecondsWithinTheTwentySecondCap() {
        fallOnBear(new SecUpItem());
        // At the full 20000 ms the time item adds nothing.
        assertEquals(20000, player.getRemainingTime());
        advance(15000);
        fallOnBear(new SecUpItem());
        // After 15000 ms pass, 5000 ms remain and the item brings that to 15000.
        assertEquals(15000, player.getRemainingTime());
        fallOnBear(new SecUpItem());
        // 15000 + 10000 would be 25000, held at the 20000 cap.
        assertEquals(20000, player.getRemainingTime());
    }

    @Test
    public void theShrinkItemMakesTheBearSmallAndSlowForFiveSeconds() {
        float normal = Math.abs(player.getVelocityX());
        // Normal walking speed is 250/3, about 83.33 per second; small is 50.
        assertEquals(250 / 3f, normal, 0.01);
        fallOnBear(new ShrinkItem());
        assertEquals(BearSize.SMALL, player.getSize());
        assertEquals(50, Math.abs(player.getVelocityX()), 0.01);
        // The frame before advancing starts the effect's timing, so 4900 ms later the bear is
        // still small and after 5100 ms it is normal again.
        frame(0);
        advance(4900);
        frame(0);
        assertEquals(BearSize.SMALL, player.getSize());
        advance(200);
        frame(0);
        assertEquals(BearSize.NORMAL, player.getSize());
    }

    @Test
    public void theTurnButtonFlipsTheWalkAtTheNextFrameAndTheBearStopsAtTheEdges() {
        boolean flipped = player.isFlipped();
        activity.findViewById(R.id.btn_chg_dir).performClick();
        // The click only requests the turn; the flip and the new velocity sign appear after the
        // next frame.
        assertEquals(flipped, player.isFlipped());
        frame(0);
        assertEquals(!flipped, player.isFlipped());
        assertEquals(!flipped ? 1 : -1, Math.signum(player.getVelocityX()), 0);

        frame(10);
        // Ten seconds at about 83.33 per second is over 830, far more than the screen, so the bear
        // is stopped at 278 going right or 42 going left (42 + 278 = 320).
        assertEquals(!flipped ? 278 : 42, player.getX(), 0);
        activity.findViewById(R.id.btn_chg_dir).performClick();
        frame(0);
        frame(10);
        assertEquals(!flipped ? 42 : 278, player.getX(), 0);
    }

    @Test
    public void aSceneClearedBeforeItsFirstFrameLeavesNothingForTheNextRound() {
        // Scenes added and cleared before any frame must not leave state behind: the scene that
        // finally renders still starts with the full 20000 ms.
        LayerManager.getInstance().clear();
        LayerManager.getInstance().add(new GameScene(), Layer.LayerPriority.EXTREMERY_HIGH);
        LayerManager.getInstance().clear();
        LayerManager.getInstance().add(new GameScene(), Layer.LayerPriority.EXTREMERY_HIGH);
        frame(0);
        frame(0);
        assertEquals(20000, GameScene.getInstance().getPlayer().getRemainingTime());
    }

    @Test
    public void theRoundEndsWhenTheTimerRunsOutAndReturnsTheScore() {
        fallOnBear(new RingItem());
        // 19999 ms is one short of the 20000 ms round, so the activity must still be running.
        advance(19999);
        frame(0);
        assertTrue(!activity.isFinishing());
        // Now 20001 ms have passed; the next frame ends the round and sets the single apple's 1
        // point as the result's "score" extra.
        advance(2);
        frame(0);
        assertTrue(activity.isFinishing());
        assertEquals(1, shadowOf(activity).getResultIntent().getIntExtra("score", -1));
    }
}
