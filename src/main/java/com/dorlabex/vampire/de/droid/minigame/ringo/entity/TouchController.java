/*
 * Buffers a change-direction tap until the next update, then forwards it once to the player;
 * several taps within one frame collapse into a single call.
 */
package com.dorlabex.vampire.de.droid.minigame.ringo.entity;

import android.graphics.Canvas;

import com.dorlabex.vampire.de.droid.minigame.ringo.layer.Layer;

public class TouchController implements Layer {
	private static final TouchController INSTANCE = new TouchController();

	private boolean changeDirRequested;

	public void onClickChgDir() {
		changeDirRequested = true;
	}

	@Override
	public void reset() {
		changeDirRequested = false;
	}

	@Override
	public void update(float deltaSeconds) {
		if (changeDirRequested) {
			GameScene.getInstance().getPlayer().onClickChgDir();
		}
		changeDirRequested = false;
	}

	@Override
	public void draw(Canvas canvas) {
		;
	}
}
