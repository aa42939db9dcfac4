/*
 * Short-lived heart popup that follows the player. On reset it arms a DelayedAction of 900 whose
 * callback, update, removes it from the layer manager. In draw it queues a blue caption in a band
 * just above the player's bitmap, scaled by the player's current size. Its position getters return
 * the player's, so it has no position of its own.
 */
package com.dorlabex.vampire.de.droid.minigame.ringo.entity;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.dorlabex.vampire.de.droid.R;
import com.dorlabex.vampire.de.droid.misc.MiscUtils;
import com.dorlabex.vampire.de.droid.misc.ScreenMetrics;
import com.dorlabex.vampire.de.droid.minigame.ringo.layer.LayerManager;
import com.dorlabex.vampire.de.droid.minigame.ringo.render.RenderQueue;
import com.dorlabex.vampire.de.droid.minigame.ringo.render.Renderable;

public class ScorePopupItem extends Sprite implements Updatable {
	public ScorePopupItem() {
		LayerManager.getInstance().add(this);
	}

	@Override
	public void reset() {
		super.reset();

		DelayedAction removeAction = new DelayedAction();
		removeAction.setCallback(this);
		removeAction.setDelay(900);
	}

	@Override
	protected int getDrawableId() {
		return getPlayer().getSize().getHeartDrawable();
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		final float size = getPlayer().getSize().getScale();
		final float hw = getPlayer().getBitmap().getWidth();
		final float hh = getPlayer().getBitmap().getHeight();

		float x = ScreenMetrics.getInstance().dpToPx(getPlayer().getX());
		// Bitmap sizes are already pixels, so only the player's position goes through dpToPx
		// before half the height is subtracted to reach the bitmap's top edge.
		float y = ScreenMetrics.getInstance().dpToPx(getPlayer().getY()) - hh/2;
		float dh = ScreenMetrics.getInstance().dpToPx(30 * size);
		RectF dst = new RectF(
				x - hw/2,
				y - dh,
				x + hw/2,
				y);

		Paint paint = new Paint();
		float textSize = ScreenMetrics.getInstance().dpToPx(20 * size);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(textSize);
		paint.setColor(Color.BLUE);
		paint.setShadowLayer(1, 1, 1, 0x88000000);

		String text = buildText();
		drawText(Renderable.RenderPriority.VERY_HIGH, text, dst, paint);
	}

	private String buildText() {
		final PlayerSprite player = getPlayer();

		String result = "1" + MiscUtils.getStringRes(R.string.point);
		int streak = player.getStreak();
		// A streak of 3 appends " x 3" after the point text; a streak of 1 appends nothing.
		if (streak != 1) {
			result += " x " + streak;
		}
		return result;
	}

	private void drawText(Renderable.RenderPriority priority, String text, RectF dst, Paint paint) {
		Rect rect = new Rect();
		paint.getTextBounds(text, 0, text.length(), rect);

		float x = dst.centerX();
		// The baseline sits half the spare height above the bottom: a 60 px band with 20 px text
		// puts it (60 - 20) / 2 = 20 px above dst.bottom.
		float y = dst.bottom - (dst.height() - rect.height()) / 2;
		RenderQueue.getInstance().addText(priority, text, x, y, paint);
	}

	private PlayerSprite getPlayer() {
		return GameScene.getInstance().getPlayer();
	}

	@Override
	public float getX() {
		return getPlayer().getX();
	}

	@Override
	public float getY() {
		return getPlayer().getY();
	}

	@Override
	public void update() {
		LayerManager.getInstance().remove(this);
	}
}
