/*
 * A smoke sprite that follows the player's current position every frame. It fades out over a
 * 45-frame ChainedLoopTimer and removes itself from LayerManager when that loop finishes. It is
 * registered as a layer on construction, so creating one is enough to show it.
 */
package com.dorlabex.vampire.de.droid.minigame.ringo.entity;

import android.graphics.Paint;

import com.dorlabex.vampire.de.droid.R;
import com.dorlabex.vampire.de.droid.minigame.ringo.layer.LayerManager;

public class SmokePuff extends Sprite implements ChainedLoopTimer.LoopListener {

	private final ChainedLoopTimer timer;

	public SmokePuff() {
		timer = new ChainedLoopTimer(45, 30, this);
		LayerManager.getInstance().add(this);
	}

	@Override
	protected int getDrawableId() {
		return R.drawable.kemuri;
	}

	@Override
	protected Paint createPaint() {
		Paint paint = new Paint();
		float opacity = 0.9f;
		// Opacity falls by 0.02 per frame. Frame 0 gives alpha (int)(0.9 × 256) = 230, and frame
		// 44 gives (int)(0.02 × 256) = 5.
		opacity -= timer.getFrameIndex() * 0.02f;
		paint.setAlpha((int) (opacity * 256));
		return paint;
	}

	@Override
	public void onLoopFinished(ChainedLoopTimer timer) {
		LayerManager.getInstance().remove(this);
	}

	@Override
	public float getX() {
		PlayerSprite player = GameScene.getInstance().getPlayer();
		return player.getX();
	}

	@Override
	public float getY() {
		PlayerSprite player = GameScene.getInstance().getPlayer();
		return player.getY();
	}

}
