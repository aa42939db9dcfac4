/*
 * Shrink pickup chain: the spawner built with fast true waits (randomInt(3) + 1) * 1000, and every
 * successor is built with fast false and uses randomInt(10).
 */
package com.dorlabex.vampire.de.droid.minigame.ringo.entity;

public class ShrinkSpawner extends SpawnerTimer {
	private final boolean fast;

	public ShrinkSpawner(boolean fast) {
		this.fast = fast;
	}

	@Override
	protected Collectible createItem() {
		return new ShrinkItem();
	}

	@Override
	protected SpawnerTimer createNextSpawner() {
		return new ShrinkSpawner(false);
	}

	@Override
	protected long getDelay() {
		int max = fast? 3: 10;
		return (GameScene.getInstance().randomInt(max)+1) * 1000;
	}
}
