/*
 * Screen around the minigame: its start button hands control to MinigameController, which shows
 * and hides the loading overlay and calls launchGame once a challenge arrives. When the game
 * activity returns, the score is merged into a five-entry high-score list kept in this activity's
 * preferences. The result screen then shows the score, the ranking and a judgement image, and the
 * screen closes itself on timers.
 */
package com.dorlabex.vampire.de.droid.minigame.ringo;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlabex.vampire.de.droid.R;
import com.dorlabex.vampire.de.droid.minigame.MinigameController;
import com.dorlabex.vampire.de.droid.trackings.TrackingManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AdvertiseActivity extends Activity {

	/**
	 * One text view per ranking slot, matching the five entries saveRanking keeps.
	 */
	private static final int[] rankViewIds = {R.id.rank0, R.id.rank1, R.id.rank2, R.id.rank3, R.id.rank4};
	/**
	 * Both image arrays are indexed by the 0 to 2 value from pickResultIndex.
	 */
	private static final int[] resultImageIds = {R.drawable.resultmsg1, R.drawable.resultmsg2, R.drawable.resultmsg3};
	private static final int[] playerImageIds = {R.drawable.kumarslt1, R.drawable.kumarslt2, R.drawable.kumarslt3};

	private Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.advertise);
		TrackingManager.getInstance().onCreate(savedInstanceState, this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		TrackingManager.getInstance().onResume(this);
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

	public void onClickStart(View v)
	{
		MinigameController.getInstance().start(this);
	}
	public void onClickBack(View v)
	{
		this.finish();
	}
	public void onClickFin(View v)
	{
		this.finish();
	}

	/**
	 * Back key presses are consumed, so the screen is left only through onClickBack, onClickFin or
	 * the timed finish.
	 */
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

	public void setLoading(boolean overlay) {
		findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
		if (overlay) findViewById(R.id.screen).setVisibility(View.VISIBLE);
	}
	public void hideLoading() {
		findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
		findViewById(R.id.screen).setVisibility(View.INVISIBLE);
	}
	public void launchGame() {
		Intent intent = new Intent(this, GameActivity.class);
		this.startActivityForResult(intent, 1234);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 1234) {
			// The game's result code and data are passed on as this activity's own result.
			this.setResult(resultCode, data);

			int score = data.getIntExtra("score", 0);
			List<Integer> ranks = saveRanking(score);
			showResult(score, ranks);

			// Waits 2 s after the result is shown before scheduleFinish, which enables the finish
			// button and closes the screen 5 s later.
			int delayMsecs = 2000;
			new Timer(false).schedule(new TimerTask() {
				@Override
				public void run() {
					scheduleFinish();
				}
			}, delayMsecs);
		}
	}

	/**
	 * ranks is sorted in descending order and already contains score. Example: ranks
	 * 90,80,70,60,50 give 0 for 90, 1 for 55, and 2 for 40, which fell out of the top five. While
	 * fewer than five scores exist the last slot is -1, so every score gets 0 or 1.
	 */
	private int pickResultIndex(int score, List<Integer> ranks)
	{
		return (score >= ranks.get(0) ? 0 : score >= ranks.get(ranks.size()-1) ? 1 : 2);
	}

	private void showResult(int score, List<Integer> ranks) {
		findViewById(R.id.adv_layout).setVisibility(View.GONE);
		findViewById(R.id.result_layout).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.score)).setText(Integer.toString(score));
		for (int i = 0; i < 5; i++) this.setRankText(i, ranks.get(i));

		int resultIndex = this.pickResultIndex(score, ranks);
		((ImageView)findViewById(R.id.img_judge)).setBackgroundResource(resultImageIds[resultIndex]);
		((ImageView)findViewById(R.id.img_player)).setBackgroundResource(playerImageIds[resultIndex]);
	}

	private void setRankText(int i, int value) {
		TextView view = (TextView)findViewById(rankViewIds[i]);
		// -1 is the default that loadRanking returns for an empty slot, and it is shown as a
		// centred dash.
		if (value == -1) {
			view.setText("-");
			view.setGravity(Gravity.CENTER);
		} else {
			view.setText(Integer.toString(value));
			view.setGravity(Gravity.RIGHT);
		}
	}

	private void scheduleFinish() {
		// Timer tasks run on a background thread, so the button change is posted through the
		// handler, which was created with the activity on the UI thread.
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				((Button)findViewById(R.id.fin_btn)).setEnabled(true);
			}
		});

		int delayMsecs = 5000;
		new Timer(false).schedule(new TimerTask() {
			@Override
			public void run() {
				AdvertiseActivity.this.onClickFin(null);
			}
		}, delayMsecs);
	}

	/**
	 * Adds the score to the five stored entries, sorts all six in descending order and keeps the
	 * first five, so the lowest one drops out. The preferences file is then cleared and rewritten
	 * with keys rank0 to rank4.
	 */
	private List<Integer> saveRanking(int score)
	{
		List<Integer> ranks = loadRanking();
		ranks.add(score);
		Collections.sort(ranks);
		Collections.reverse(ranks);
		List<Integer> tops = ranks.subList(0, 5);

		SharedPreferences preferences = getSharedPreferences(getClass().getSimpleName(), 0);
		SharedPreferences.Editor editor = preferences.edit();
		editor.clear();
		for (int i = 0; i < 5; i++) editor.putInt("rank"+i, tops.get(i));
		editor.commit();

		return tops;
	}
	private List<Integer> loadRanking()
	{
		SharedPreferences preferences = getSharedPreferences(getClass().getSimpleName(), 0);
		List<Integer> ranks = new ArrayList<Integer>();
		for (int i = 0; i < 5; i++) {
			ranks.add(preferences.getInt("rank"+i, -1));
		}
		return ranks;
	}
}
