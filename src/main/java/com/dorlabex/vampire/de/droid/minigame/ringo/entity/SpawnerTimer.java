/*
 * Self-renewing delayed action. reset arms it with getDelay and itself as callback; when it fires,
 * update creates one item and then the next spawner.
 */
package com.dorlabex.vampire.de.droid.minigame.ringo.entity;

public abstract class SpawnerTimer extends DelayedAction implements Updatable {
	public SpawnerTimer() {
		;
	}

	@Override
	public void reset() {
		super.reset();
		setDelay(getDelay());
		setCallback(this);
	}

	@Override
	public void update() {
		createItem();
		createNextSpawner();
	}

	protected abstract Collectible createItem();

	protected abstract SpawnerTimer createNextSpawner();

	protected long getDelay() {
		// A random value of 2 gives 3000.
		return (GameScene.getInstance().randomInt(4)+1) * 1000;
	}
}
