/*
 * A ring that falls at the player's base rate rather than the score rate, with a wider random
 * offset inside its column.
 */
package com.dorlabex.vampire.de.droid.minigame.ringo.entity;

public class BonusRingItem extends RingItem {
	@Override
	protected float getFallSpeed() {
		return GameScene.getInstance().getPlayer().getBaseRate();
	}

	@Override
	protected float getRandomX() {
		int kind = GameScene.getInstance().randomKind();
		return kind * 90.0F + 20.0F + GameScene.getInstance().randomInt(90);
	}

}
