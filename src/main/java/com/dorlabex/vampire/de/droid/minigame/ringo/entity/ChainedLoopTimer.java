/*
 * A LoopingTimer whose run ends at the last frame and hands control to a listener.
 */
package com.dorlabex.vampire.de.droid.minigame.ringo.entity;

public class ChainedLoopTimer extends LoopingTimer {
	private LoopListener listener;

	public ChainedLoopTimer(int frameCount, long frameDuration, LoopListener listener) {
		super(frameCount, frameDuration);
		this.listener = listener;
	}

	// on the last frame the listener is notified instead of wrapping around
	@Override
	protected void advance() {
		if (frameIndex == frameCount-1) {
			if (listener != null) {
				// No new timer starts here and the timer field stays set, so a listener must call
				// stop before restart for the frames to run again.
				listener.onLoopFinished(this);
			}
		} else {
			super.advance();
		}
	}

	public void stopAndRelease() {
		stop();
		listener = null;
	}

	public interface LoopListener {
		public void onLoopFinished(ChainedLoopTimer timer);
	}
}
