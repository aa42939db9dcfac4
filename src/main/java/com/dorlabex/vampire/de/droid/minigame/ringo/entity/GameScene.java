/*
 * Root layer of the ring game. Its reset makes this the shared instance and registers the render
 * queue, touch controller, player and backdrop. It then syncs the player's facing from the
 * activity and starts the three spawners plus one bonus ring. Its own update and draw do nothing;
 * play runs through the layers it registered.
 */
package com.dorlabex.vampire.de.droid.minigame.ringo.entity;

import android.graphics.Canvas;

import com.dorlabex.vampire.de.droid.misc.MiscUtils;
import com.dorlabex.vampire.de.droid.minigame.ringo.GameActivity;
import com.dorlabex.vampire.de.droid.minigame.ringo.layer.Layer;
import com.dorlabex.vampire.de.droid.minigame.ringo.layer.LayerManager;
import com.dorlabex.vampire.de.droid.minigame.ringo.render.RenderQueue;

public class GameScene implements Layer {
	/**
	 * Null until reset has run, since it is assigned there rather than in the constructor.
	 */
	private static GameScene instance;

	public static GameScene getInstance() {
		return instance;
	}

	private final TouchController clickController = new TouchController();
	private final PlayerSprite player = new PlayerSprite();

	private int lastRandom = -1;

	public int randomInt(int max) {
		return MiscUtils.nextRandomInt(max);
	}

	// never returns the same value twice in a row
	public int randomKind() {
		int n;
		do {
			// lastRandom is shared by all callers, so items of different types also alternate
			// columns; its starting value of -1 lets the first draw through.
			n = randomInt(3);
		} while (n == lastRandom);

		lastRandom = n;
		return n;
	}

	public void reportScore() {
		GameActivity activity = GameActivity.getInstance();
		if (activity != null) {
			activity.finishGame(player.getPoints());
		}
	}

	private void syncActivity() {
		GameActivity activity = GameActivity.getInstance();
		if (activity != null) {
			player.setFlipped(activity.getRightTurn());
		}
	}

	@Override
	public void reset() {
		// Set first, because the layers created below call getInstance when they are reset.
		instance = this;

		LayerManager.getInstance().add(RenderQueue.getInstance(), LayerPriority.VERY_LOW);
		LayerManager.getInstance().add(clickController, LayerPriority.VERY_HIGH);
		// Lower ordinals run first, so each frame the touch controller updates before the player,
		// and the render queue updates and draws last.
		LayerManager.getInstance().add(player, LayerPriority.HIGH);
		LayerManager.getInstance().add(new BackgroundItem());

		syncActivity();

		new RingSpawner();
		new SecUpSpawner();
		new ShrinkSpawner(true);
		new BonusRingItem();
	}

	@Override
	public void update(float deltaSeconds) {
	}

	@Override
	public void draw(Canvas canvas) {
	}

	public TouchController getClickController() {
		return clickController;
	}

	public PlayerSprite getPlayer() {
		return player;
	}
}
