/*
 * Immutable render command that scales the src region of a bitmap into the dst rectangle. The
 * rectangles are kept by reference, so callers must not change them before the queue draws.
 */
package com.dorlabex.vampire.de.droid.minigame.ringo.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

public class BitmapRectItem implements Renderable {
	private final int order;
	private final RenderPriority priority;

	private final Bitmap bitmap;
	private final Rect src;
	private final RectF dst;
	private final Paint paint;

	public BitmapRectItem(int order, RenderPriority priority, Bitmap bitmap, Rect src, RectF dst, Paint paint) {
		this.order = order;
		this.priority = priority;
		this.bitmap = bitmap;
		this.src = src;
		this.dst = dst;
		this.paint = paint;
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.drawBitmap(bitmap, src, dst, paint);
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
