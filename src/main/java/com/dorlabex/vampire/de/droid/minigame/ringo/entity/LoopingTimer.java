/*
 * Frame counter driven by a chain of DelayedAction objects. Each one gets this timer as its
 * callback, and update advances frameIndex modulo frameCount, then arms a fresh action for the
 * next frame.
 */
package com.dorlabex.vampire.de.droid.minigame.ringo.entity;

public class LoopingTimer implements Updatable {
	protected int frameIndex;
	protected DelayedAction timer;
	protected int frameCount;
	protected long frameDuration;

	public LoopingTimer(int frameCount, long frameDuration) {
		this.frameCount = frameCount;
		this.frameDuration = frameDuration;

		startTimer();
	}

    public boolean isStopped() {
        return timer == null;
    }

	public void stop() {
		if (!isStopped()) {
			timer.cancel();
			timer = null;
		}
	}

	public void restart() {
		if (isStopped()) {
			frameIndex = 0;
			startTimer();
		}
	}

	@Override
	public void update() {
		if (!isStopped()) {
			advance();
		}
	}

	protected void advance() {
		++frameIndex;
		// frameCount must be positive; with 2 frames the index goes 0, 1, 0.
		frameIndex %= frameCount;
		startTimer();
	}

	protected void startTimer() {
		timer = new DelayedAction();
		timer.setCallback(this);
		timer.setDelay(frameDuration);
	}

	public int getFrameIndex() {
		return frameIndex;
	}
}
