/*
 * Immutable render command that draws a string at (x, y), which Canvas treats as the baseline
 * point, aligned by the paint's text alignment.
 */
package com.dorlabex.vampire.de.droid.minigame.ringo.render;

import android.graphics.Canvas;
import android.graphics.Paint;

public class TextItem implements Renderable {
	private final int order;
	private final RenderPriority priority;

	private final String text;
	private final float x;
	private final float y;
	private final Paint paint;

	public TextItem(int order, RenderPriority priority, String text, float x, float y, Paint paint) {
		this.order = order;
		this.priority = priority;
		this.text = text;
		this.x = x;
		this.y = y;
		this.paint = paint;
	}

	@Override
	public int getOrder() {
		return order;
	}

	@Override
	public RenderPriority getPriority() {
		return priority;
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.drawText(text, x, y, paint);
	}
}
