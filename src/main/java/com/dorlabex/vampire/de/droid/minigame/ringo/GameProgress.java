/*
 * Level and time limit of a run, starting at level 0 with a 20000 ms limit. load overwrites both
 * from a player's points and remaining time, and a null player leaves them unchanged.
 */
package com.dorlabex.vampire.de.droid.minigame.ringo;

import com.dorlabex.vampire.de.droid.minigame.ringo.entity.PlayerSprite;

public class GameProgress {

	private int level;
	private long timeLimit;

	public GameProgress() {
		level = 0;
		timeLimit = 20 * 1000L;
	}
	
	public void load(PlayerSprite player) {
		if (player != null) {
			timeLimit = player.getRemainingTime();
			level = player.getPoints();
		}
	}

	public int getLevel() {
		return level;
	}

	public long getTimeLimit() {
		return timeLimit;
	}

}
