/*
 * Draw command held by RenderQueue; its priority and order decide when it is painted, and
 * RenderPriority is a separate enum from LayerPriority.
 */
package com.dorlabex.vampire.de.droid.minigame.ringo.render;

import android.graphics.Canvas;

public interface Renderable {
	public enum RenderPriority {
		EXTREMERY_HIGH,
		VERY_HIGH,
		HIGH,
		MID,
		LOW,
		VERY_LOW;
	}

	public void draw(Canvas canvas);
	public int getOrder();
	public RenderPriority getPriority();
}
