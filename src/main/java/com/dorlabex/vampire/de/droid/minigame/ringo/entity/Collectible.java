/*
 * Base for falling pickups. Each one registers itself as a layer when built and starts at the top
 * in a random column on reset. On each update it either reports a player hit or, once past y 360,
 * expires and removes itself.
 */
package com.dorlabex.vampire.de.droid.minigame.ringo.entity;

import com.dorlabex.vampire.de.droid.minigame.ringo.layer.LayerManager;

public abstract class Collectible extends Sprite {
	public Collectible() {
		LayerManager.getInstance().add(this);
	}

	@Override
	public void reset() {
		float velocity = getFallSpeed();
		float x = getRandomX();
		setPosition(x, 0);
		setVelocity(0, velocity);
	}

	protected abstract void onPlayerHit(PlayerSprite player);

	protected float getFallSpeed() {
		return GameScene.getInstance().getPlayer().getScoreRate();
	}

	protected float getRandomX() {
		int kind = GameScene.getInstance().randomKind();
		// Kind 2 with offset 15 gives 2 * 90 + 20 + 15 = 215.
		return kind * 90.0F + 20.0F + GameScene.getInstance().randomInt(80);
	}

	@Override
	public void update(float deltaSeconds) {
		super.update(deltaSeconds);

		final PlayerSprite player = GameScene.getInstance().getPlayer();

		// A hit wins over expiry. An onPlayerHit that does not remove the item leaves it falling
		// and open to another hit test on the next update.
		if (GameScene.getInstance().getPlayer().getHitBox().intersect(getHitBox())) {
			onPlayerHit(player);
		} else if (getY() >= 360) {
			onExpire();
			LayerManager.getInstance().remove(this);
		}
	}

	protected void onExpire() {
		;
	}

	@Override
	public double getHitHeight() {
		return 20;
	}

	@Override
	public double getHitWidth() {
		return 20;
	}

}
