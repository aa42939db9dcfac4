/*
 * Drops one ring, then creates a fresh RingSpawner, so rings keep coming at the default random
 * delay.
 */
package com.dorlabex.vampire.de.droid.minigame.ringo.entity;

public class RingSpawner extends SpawnerTimer {
	@Override
	protected Collectible createItem() {
		return new RingItem();
	}

	@Override
	protected SpawnerTimer createNextSpawner() {
		return new RingSpawner();
	}
}
