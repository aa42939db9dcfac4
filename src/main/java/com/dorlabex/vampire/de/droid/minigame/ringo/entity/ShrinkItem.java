/*
 * Pickup that calls shrinkBear on the player unless the player is already SMALL. In that case it
 * is not consumed, so it keeps falling and expires with no effect. Its hit box is half the default
 * size.
 */
package com.dorlabex.vampire.de.droid.minigame.ringo.entity;

import com.dorlabex.vampire.de.droid.R;
import com.dorlabex.vampire.de.droid.minigame.ringo.layer.LayerManager;

public class ShrinkItem extends Collectible {
	@Override
	protected int getDrawableId() {
		return R.drawable.ringod;
	}

	@Override
	protected void onPlayerHit(PlayerSprite player) {
		if (player.getSize() != BearSize.SMALL) {
			player.shrinkBear();
			LayerManager.getInstance().remove(this);
		}
	}

	@Override
	public double getHitHeight() {
		return 10;
	}

	@Override
	public double getHitWidth() {
		return 10;
	}

}
