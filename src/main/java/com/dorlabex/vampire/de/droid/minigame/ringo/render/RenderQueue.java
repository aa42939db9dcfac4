/*
 * Per-frame list of draw commands, kept sorted by RenderOrderComparator. Layers add bitmaps and
 * text during their draw, the queue empties itself in update, and its own draw paints the commands
 * in order. Registered at VERY_LOW, it updates and draws after the higher-priority layers in the
 * same render.
 */
package com.dorlabex.vampire.de.droid.minigame.ringo.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.dorlabex.vampire.de.droid.minigame.ringo.layer.Layer;
import com.dorlabex.vampire.de.droid.minigame.ringo.render.Renderable.RenderPriority;

import java.util.SortedSet;
import java.util.TreeSet;

public class RenderQueue implements Layer {
	private static final RenderQueue instance = new RenderQueue();

	public static RenderQueue getInstance() {
		return instance;
	}

	private SortedSet<Renderable> items = new TreeSet<Renderable>(new RenderOrderComparator());

	private RenderQueue() {
		;
	}

	/* Layer IF */

	@Override
	public void reset() {
		items.clear();
	}

	@Override
	public void update(float deltaSeconds) {
		items.clear();
	}

	@Override
	public void draw(Canvas canvas) {
		for (Renderable item : items) {
			item.draw(canvas);
		}
	}

	/* RENDERER */

	private int count() {
		return items.size();
	}

	public void addBitmap(RenderPriority priority, Bitmap bitmap, float x, float y, Paint paint) {
		// The current size becomes the new item's order, so orders are unique and rising (the
		// third item added gets 2), and same-priority items paint in the order they were added.
		items.add(new BitmapItem(count(), priority, bitmap, x, y, paint));
	}

	public void addBitmapRect(RenderPriority priority, Bitmap bitmap, Rect src, RectF dst, Paint paint) {
		items.add(new BitmapRectItem(count(), priority, bitmap, src, dst, paint));
	}

	public void addText(RenderPriority priority, String text, float x, float y, Paint paint) {
		items.add(new TextItem(count(), priority, text, x, y, paint));
	}
}
