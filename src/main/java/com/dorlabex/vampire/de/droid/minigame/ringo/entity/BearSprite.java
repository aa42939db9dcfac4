/*
 * Picks the bear bitmap and vertical offset that PlayerSprite delegates to. The player's size and
 * facing choose a frame set. Within that set, the frame comes from the hit timer while one exists,
 * and from the walk animation otherwise. PlayerSprite calls restartHitTimer on each hit, so the
 * hit frames show until that timer's loop ends and onLoopFinished clears it.
 */
package com.dorlabex.vampire.de.droid.minigame.ringo.entity;

import android.graphics.Bitmap;

import com.dorlabex.vampire.de.droid.R;

/**
 * Manages the kuma sprite.
 * 
 */
public class BearSprite implements ChainedLoopTimer.LoopListener {

	private LoopingTimer walkAnim;

	private Bitmap[] leftFrames;
	private Bitmap[] rightFrames;
	private Bitmap[] smallLeftFrames;
	private Bitmap[] smallRightFrames;
	private Bitmap[] leftAltFrames;
	private Bitmap[] rightAltFrames;
	private ChainedLoopTimer hitTimer;

	public BearSprite() {
		// Walk animation over two frames at 150 per step; every frame array below also holds two
		// bitmaps.
		walkAnim = new LoopingTimer(2, 150);
		leftFrames = new Bitmap[2];
		rightFrames = new Bitmap[2];
		smallLeftFrames = new Bitmap[2];
		smallRightFrames = new Bitmap[2];
		leftAltFrames = new Bitmap[2];
		rightAltFrames = new Bitmap[2];
		// The small hit sets refer to the same arrays as the small walk frames. While hit, a small
		// bear keeps its walk images, and only the source of the frame index changes.
		smallLeftSet = smallLeftFrames;
		smallRightSet = smallRightFrames;
		leftFrames[0] = Sprite.loadBitmap(R.drawable.kuma1l);
		leftFrames[1] = Sprite.loadBitmap(R.drawable.kuma2l);
		rightFrames[0] = Sprite.loadBitmap(R.drawable.kuma1r);
		rightFrames[1] = Sprite.loadBitmap(R.drawable.kuma2r);
		smallLeftFrames[0] = Sprite.loadBitmap(R.drawable.kumab1l);
		smallLeftFrames[1] = Sprite.loadBitmap(R.drawable.kumab2l);
		smallRightFrames[0] = Sprite.loadBitmap(R.drawable.kumab1r);
		smallRightFrames[1] = Sprite.loadBitmap(R.drawable.kumab2r);
		leftAltFrames[0] = Sprite.loadBitmap(R.drawable.kuma3l);
		leftAltFrames[1] = Sprite.loadBitmap(R.drawable.kuma4l);
		rightAltFrames[0] = Sprite.loadBitmap(R.drawable.kuma3r);
		rightAltFrames[1] = Sprite.loadBitmap(R.drawable.kuma4r);
	}

	private Bitmap[] smallLeftSet;
	private Bitmap[] smallRightSet;

	private PlayerSprite getPlayer() {
		return GameScene.getInstance().getPlayer();
	}

	private boolean hasHitTimer() {
		return hitTimer != null;
	}

	private boolean isSmall() {
		return getPlayer().getSize() == BearSize.SMALL;
	}

	public Bitmap getBitmap() {
		// The presence of a hit timer, not a flag, marks the hit state; onLoopFinished nulls it to
		// return to walking.
		if (hasHitTimer()) {
			if (isSmall()) {
				Bitmap[] set = getPlayer().isFlipped() ? smallRightSet
						: smallLeftSet;
				return set[hitTimer.getFrameIndex()];
			} else {
				Bitmap[] set = getPlayer().isFlipped() ? rightAltFrames
						: leftAltFrames;
				return set[hitTimer.getFrameIndex()];
			}

		} else {
			if (isSmall()) {
				Bitmap[] set = getPlayer().isFlipped() ? smallRightFrames
						: smallLeftFrames;
				return set[walkAnim.getFrameIndex()];
			} else {
				Bitmap[] set = getPlayer().isFlipped() ? rightFrames
						: leftFrames;
				return set[walkAnim.getFrameIndex()];
			}

		}

	}

	public float getYOffset() {
		// Y depends on both state and size: hit small 330, hit normal 305, walking small 335,
		// walking normal 315.
		return hasHitTimer() ? isSmall() ? 330 : 305 : isSmall() ? 335 : 315;
	}

	public void stopWalk() {
		walkAnim.stop();
	}

	public void onClickChgDir() {
		walkAnim.restart();
	}

	public void restartHitTimer() {
		// Overlapping hits replace each other.
		onLoopFinished(hitTimer);
		// The call above releases and nulls any running timer before this replacement starts. When
		// there is none, the null check in onLoopFinished turns it into a no-op.
		hitTimer = new ChainedLoopTimer(2, 150, this);
	}

	@Override
	public void onLoopFinished(ChainedLoopTimer timer) {
		// The identity check makes a finish report from a timer that is no longer current leave
		// the present hit timer alone.
		if (timer == hitTimer && hitTimer != null) {
			hitTimer.stopAndRelease();
			hitTimer = null;
		}
	}

}
