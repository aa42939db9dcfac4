/*
 * Contract for LayerManager entries: reset runs once when a layer is flushed in, then update and
 * draw run on every render. LayerPriority orders them, lowest ordinal first.
 */
package com.dorlabex.vampire.de.droid.minigame.ringo.layer;

import android.graphics.Canvas;

public interface Layer {
	public enum LayerPriority {
		EXTREMERY_HIGH,
		VERY_HIGH,
		HIGH,
		MID,
		LOW,
		VERY_LOW;
	}

	public void reset();
	public void update(float deltaSeconds);
	public void draw(Canvas canvas);
}
