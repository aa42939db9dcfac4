/*
 * Runs a callback once after a delay in milliseconds. It registers itself as a LayerManager layer
 * on construction and checks the elapsed time on each update. The clock starts when reset is
 * called, and the callback and delay are read at update time.
 */
package com.dorlabex.vampire.de.droid.minigame.ringo.entity;

import android.graphics.Canvas;

import com.dorlabex.vampire.de.droid.minigame.ringo.layer.Layer;
import com.dorlabex.vampire.de.droid.minigame.ringo.layer.LayerManager;

public class DelayedAction implements Layer {

	private long startNanos;
	private Updatable callback;
	private long delay;

	public DelayedAction() {
		LayerManager.getInstance().add(this);
	}

	public void cancel() {
		callback = null;
		LayerManager.getInstance().remove(this);
	}

	@Override
	public void reset() {
		startNanos = System.nanoTime();
	}

	@Override
	public void update(float deltaSeconds) {
		long elapsedNanos = System.nanoTime() - startNanos;
		// Converts nanoseconds to whole milliseconds to compare with delay, so a delay of 5000
		// fires after five seconds.
		long elapsedMilliseconds = elapsedNanos / 1000000;
		if (elapsedMilliseconds >= delay) {
			if (callback != null) {
				callback.update();
			}
			// Removing itself after firing runs the callback at most once per instance. cancel
			// nulls the callback and removes the action before it can fire.
			LayerManager.getInstance().remove(this);
		}
	}

	@Override
	public void draw(Canvas canvas) {
	}

	public void setDelay(long delay) {
		this.delay = delay;
	}

	public void setCallback(Updatable callback) {
		this.callback = callback;
	}

}
