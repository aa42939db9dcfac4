/*
 * No-argument callback that the timers and spawners here pass to DelayedAction.setCallback.
 */
package com.dorlabex.vampire.de.droid.minigame.ringo.entity;

public interface Updatable {
	public void update();
}
