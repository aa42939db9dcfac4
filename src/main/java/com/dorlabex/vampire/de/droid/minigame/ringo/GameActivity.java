/*
 * Hosts the minigame's surface view and exposes itself through a static instance so game code can
 * reach it. It picks a random turn direction at creation and forwards turn-button clicks to the
 * scene's touch controller. It copies player progress when state is saved, and returns the final
 * score to its caller in a "score" extra.
 */
package com.dorlabex.vampire.de.droid.minigame.ringo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.dorlabex.vampire.de.droid.R;
import com.dorlabex.vampire.de.droid.minigame.ringo.entity.GameScene;
import com.dorlabex.vampire.de.droid.minigame.ringo.entity.TouchController;
import com.dorlabex.vampire.de.droid.misc.Logger;
import com.dorlabex.vampire.de.droid.misc.MiscUtils;
import com.dorlabex.vampire.de.droid.trackings.TrackingManager;

public class GameActivity extends Activity {
	
	private static GameActivity instance;

	private boolean rightTurn;

	private final GameProgress progress = new GameProgress();
	
	public static GameActivity getInstance(){
		return GameActivity.instance;
	}
	@Override
	protected void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState(outState);

		GameScene scene = GameScene.getInstance();
		// Copies the player's remaining time and points into progress rather than into outState.
		if (scene != null) progress.load(scene.getPlayer());
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Static reference returned by getInstance; each new creation replaces it.
		instance = this;
		super.onCreate(savedInstanceState);

		setContentView(R.layout.game);

		// rightTurn is true with one chance in two. The button gets the left-turn selector when it
		// is true and the right-turn one when it is false.
		this.rightTurn = MiscUtils.nextRandomInt(2) == 0;
		this.updateTurnButton(!this.getRightTurn()); // Yes, !
		
		TrackingManager.getInstance().onCreate(savedInstanceState, this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		TrackingManager.getInstance().onStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		TrackingManager.getInstance().onStop(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		TrackingManager.getInstance().onResume(this);
	}

	/**
	 * Ignored until a scene and its controller exist. After the direction changes, the button
	 * follows the player's flipped state, using the right-turn drawable when flipped.
	 */
	public void onClickChgDir(View v) {
		GameScene scene = GameScene.getInstance();
		if (scene != null) {
			TouchController controller = scene.getClickController();
			if (controller != null) {
				controller.onClickChgDir();
				this.updateTurnButton(scene.getPlayer().isFlipped());
			}
		}
	}

	public void updateTurnButton(boolean tf) {
		this.findViewById(R.id.btn_chg_dir).setBackgroundResource(tf ? R.drawable.turn_rgt_selector : R.drawable.turn_lft_selector);
	}
	
	public MySurfaceView getSurfaceView() {
		return (MySurfaceView) findViewById(R.id.surface_view);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
        switch ( event.getAction() ) {
            case KeyEvent.ACTION_DOWN:
                switch ( event.getKeyCode() ) {
                    case KeyEvent.KEYCODE_BACK:
                        return true;
                }
				break;
        }
	    return super.dispatchKeyEvent(event);
	}

	public boolean getRightTurn() {
		return rightTurn;
	}

	/**
	 * Stops the render loop first, then returns RESULT_OK with the score, which AdvertiseActivity
	 * reads under the same "score" key.
	 */
	public void finishGame(int score) {
		Logger.logVerbose("finishGame", "score = " + score);
		this.getSurfaceView().stop();
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putInt("score", score);
		intent.putExtras(bundle);
		setResult(RESULT_OK, intent);
		this.finish();
	}

	public GameProgress getProgress() {
		return progress;
	}
}
