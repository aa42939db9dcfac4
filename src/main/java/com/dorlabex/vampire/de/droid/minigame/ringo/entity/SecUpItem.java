/*
 * Pickup that calls extendTime on the player when caught and shows a blinking red label above
 * itself while falling.
 */
package com.dorlabex.vampire.de.droid.minigame.ringo.entity;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.dorlabex.vampire.de.droid.R;
import com.dorlabex.vampire.de.droid.misc.MiscUtils;
import com.dorlabex.vampire.de.droid.misc.ScreenMetrics;
import com.dorlabex.vampire.de.droid.minigame.ringo.layer.LayerManager;
import com.dorlabex.vampire.de.droid.minigame.ringo.render.RenderQueue;
import com.dorlabex.vampire.de.droid.minigame.ringo.render.Renderable;

public class SecUpItem extends Collectible {
	/**
	 * The label and paint are built once when the class loads, so the string resource and
	 * ScreenMetrics must already be usable then; all instances share the paint.
	 */
	private static final String label = MiscUtils.getStringRes(R.string.sec_up);
	private static final Paint textPaint = new Paint();
	static {
		textPaint.setColor(0xffff0000);
		textPaint.setTextSize(ScreenMetrics.getInstance().dpToPx(14.0));
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setShadowLayer(2, 2, 2, 0xffffff00);
	}

	@Override
	protected int getDrawableId() {
		return R.drawable.ringob;
	}

	/**
	 * Two frames of 300 each; the label shows only on frame 1, so it blinks.
	 */
	private LoopingTimer timer = new LoopingTimer(2, 300);

	@Override
	protected void onPlayerHit(PlayerSprite player) {
		player.extendTime();
		LayerManager.getInstance().remove(this);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		if (timer.getFrameIndex() != 0) {
			float x = ScreenMetrics.getInstance().dpToPx(getX());
			// 25 dp above the item, converted to pixels after the subtraction.
			float y = ScreenMetrics.getInstance().dpToPx(getY()-25);
			RenderQueue.getInstance().addText(Renderable.RenderPriority.MID, label, x, y, SecUpItem.textPaint);
		}
	}
}
