/*
 * Gives each bear size its walking speed, scale and heart drawable. Both NORMAL and SMALL read the
 * current player's streak through the shared GameScene, so these methods need GameScene to already
 * hold a player.
 */
package com.dorlabex.vampire.de.droid.minigame.ringo.entity;

import com.dorlabex.vampire.de.droid.R;

public enum BearSize {

	NORMAL {
		@Override
		public float getSpeed() {
			PlayerSprite player = getPlayer();
			// Speed grows slowly with the streak. Streak 0 gives 250 / 3 ≈ 83.3, and streak 10
			// gives 252 / 3 = 84.
			return (250 + (player.getStreak() * 0.2f)) / 3;
		};

		@Override
		public float getScale() {
			return 1;
		}

		@Override
		public int getHeartDrawable() {
			PlayerSprite player = getPlayer();
			return player.getStreak() >= 3 ? R.drawable.heart5 : R.drawable.heart3;
		}
	},

	SMALL {
		@Override
		public float getSpeed() {
			return 50;
		};

		@Override
		public float getScale() {
			return 0.6f;
		}

		@Override
		public int getHeartDrawable() {
			PlayerSprite player = getPlayer();
			return player.getStreak() >= 3 ? R.drawable.heart5s : R.drawable.heart3s;
		}
	};

	private static PlayerSprite getPlayer() {
		return GameScene.getInstance().getPlayer();
	}

	public abstract float getSpeed();

	public abstract float getScale();

	public abstract int getHeartDrawable();

}
