/*
 * Standard falling ring. Catching it calls the player's hit and removes it, while letting it fall
 * past the bottom resets the player's streak.
 */
package com.dorlabex.vampire.de.droid.minigame.ringo.entity;

import com.dorlabex.vampire.de.droid.R;
import com.dorlabex.vampire.de.droid.minigame.ringo.layer.LayerManager;

public class RingItem extends Collectible {
	@Override
	protected int getDrawableId() {
		return R.drawable.ringo;
	}

	@Override
	protected void onPlayerHit(PlayerSprite player) {
		player.hit();
		LayerManager.getInstance().remove(this);
	}

	@Override
	protected void onExpire() {
		GameScene.getInstance().getPlayer().resetStreak();
	}
}
