/*
 * Immutable render command that draws a whole bitmap with its top-left corner at (x, y); order and
 * priority let RenderOrderComparator place it in the queue.
 */
package com.dorlabex.vampire.de.droid.minigame.ringo.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public class BitmapItem implements Renderable {
	private final int order;
	private final RenderPriority priority;

	private final Bitmap bitmap;
	private final float x;
	private final float y;
	private final Paint paint;

	public BitmapItem(int order, RenderPriority priority, Bitmap bitmap, float x, float y, Paint paint) {
		this.order = order;
		this.priority = priority;
		this.bitmap = bitmap;
		this.x = x;
		this.y = y;
		this.paint = paint;
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.drawBitmap(bitmap, x, y, paint);
	}

	@Override
	public int getOrder() {
		return order;
	}

	@Override
	public RenderPriority getPriority() {
		return priority;
	}
}
