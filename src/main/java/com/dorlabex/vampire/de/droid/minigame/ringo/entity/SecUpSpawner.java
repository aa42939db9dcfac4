/*
 * Spawner chain for SecUpItem, spaced (randomInt(3) + 9) * 1000 apart; a random value of 1 gives
 * 10000.
 */
package com.dorlabex.vampire.de.droid.minigame.ringo.entity;

public class SecUpSpawner extends SpawnerTimer {
	@Override
	protected Collectible createItem() {
		return new SecUpItem();
	}

	@Override
	protected SpawnerTimer createNextSpawner() {
		return new SecUpSpawner();
	}

	@Override
	protected long getDelay() {
		return (GameScene.getInstance().randomInt(3)+9) * 1000;
	}
}
