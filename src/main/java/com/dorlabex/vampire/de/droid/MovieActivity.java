/*
 * Plays the bundled mov.mp4 on a SurfaceView sized to a 16:9 box, then finishes so the calling
 * activity's result handler runs. Playback starts in surfaceCreated once the surface exists, and
 * the player is released in surfaceDestroyed; any setup error finishes the activity at once. Skip
 * and sound buttons appear on a tap. A background thread hides them again after four seconds,
 * posting the change back to the UI thread through a Handler. A wake lock and the keep-screen-on
 * flag are held only between onResume and onPause.
 */
package com.dorlabex.vampire.de.droid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.dorlabex.vampire.de.droid.misc.Logger;
import com.dorlabex.vampire.de.droid.misc.MiscUtils;
import com.dorlabex.vampire.de.droid.misc.ScreenMetrics;
import com.dorlabex.vampire.de.droid.trackings.TrackingManager;

import java.io.IOException;

public class MovieActivity extends Activity implements MediaPlayer.OnCompletionListener, SurfaceHolder.Callback {

	private static final String logTag = MovieActivity.class.getSimpleName();
	
	private MediaPlayer mediaPlayer;
	private SurfaceHolder surfaceHolder;
	private PowerManager.WakeLock wakeLock;
	/**
	 * Either 0 or 1; it records whether the last applied change raised the volume.
	 */
	private int muteCount = 0;
	private Thread hideThread = null;
	/**
	 * Created during construction on the main thread, so runnables posted from the timer thread
	 * run there.
	 */
	private Handler handler = new Handler();
	private boolean soundOn = false;

	/**
	 * Only a change of state touches the stream. From muteCount 0, adjustVolume(true) sets the
	 * music stream to 5 and the count to 1, and a second true call does nothing.
	 * adjustVolume(false) then sets 0 and returns the count to 0.
	 */
	private void adjustVolume(boolean unmute) {
		boolean volumeChanged = false;

		if (unmute) {
			if(muteCount == 0) {
				volumeChanged = true;
				muteCount++;
			}
		} else {
			if(muteCount == 1) {
				volumeChanged = true;
				muteCount--;
			}
		}

		if(volumeChanged == true) {
			AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			if (unmute) {
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
			} else {
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
			}
		}
	}

	public void scheduleControlsHide() {

		// Interrupting the previous timer makes it exit without posting, so only the latest
		// schedule hides the controls. Showing them again at 3 s restarts the full 4 s count.
		if(hideThread != null) {
			hideThread.interrupt();
		}

		hideThread = new Thread() {
			private void postToggle() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The check runs on the UI thread, so the timer can only hide controls and
						// never brings back controls the user has already hidden.
						if(areControlsVisible()) {
							toggleControls();
						}
					}
				});
			}
			@Override
			public void run() {
				try {
					sleep(4000L);
					postToggle();
				} catch (InterruptedException e) {
				} catch (Exception e) {
					// Any other exception still hides the controls; only an interruption skips
					// hiding them.
					postToggle();
				}
			}
		};
		hideThread.start();
	}

	public void startPlayback(Context context) {
		// Sound is on when playback starts, so the controls first show the volume-on image.
		soundOn = true;
		adjustVolume(soundOn);
		scheduleControlsHide();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//ウィンドウ初期化
		setContentView(R.layout.movie);
		getWindow().setFormat(android.graphics.PixelFormat.TRANSPARENT);
		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.surface);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// surfaceCreated, which starts the player, arrives through this callback.
		surfaceHolder.addCallback(this);
		fitVideoToScreen(surfaceView);

		//トラッキングマネジャー
		TrackingManager.getInstance().onCreate(savedInstanceState, this);
	}
	
	@Override
	protected void onResume() {
		TrackingManager.getInstance().onResume(this);
		
		super.onResume();
		acquireWakeLock();
	}

	@Override
	protected void onPause() {
		super.onPause();
		releaseWakeLock();

		TrackingManager.getInstance().onPause(this);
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

	private void acquireWakeLock() {
		// Any earlier lock is released first, so repeated resumes never leave more than one lock
		// held.
		releaseWakeLock();
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, logTag);
		wakeLock.acquire();

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	private void releaseWakeLock() {
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;

			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	private void fitVideoToScreen(SurfaceView surfaceView) {

		ScreenMetrics.reset();
		ScreenMetrics screenMetrics = ScreenMetrics.getInstance();

		final int maxSize = screenMetrics.getMaxSize();
		final int minSize = screenMetrics.getMinSize();

		if(maxSize > 0 && minSize > 0) {

			Logger.logVerbose(logTag, "Longer = "+ ScreenMetrics.getInstance().getMaxSize());

			ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams();

			double screenRatio = (double)maxSize / minSize;
			// 16:9 video
			double videoRatio = 16.0 / 9.0;

			// The view fills the screen along one side: a 1280x800 screen (ratio 1.6, below 1.78)
			// gets 1280x720, and a 2400x1080 screen (ratio 2.22) gets 1920x1080. A zero size
			// leaves the layout unchanged.
			if(screenRatio < videoRatio) {
				layoutParams.width = maxSize;
				layoutParams.height = (int)(layoutParams.width / videoRatio);
			} else {
				layoutParams.height = minSize;
				layoutParams.width = (int)(layoutParams.height * videoRatio);
			}

			surfaceView.setLayoutParams(layoutParams);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		
		try {
			mediaPlayer = new MediaPlayer();
			
			// The asset descriptor is closed once the data source is set.
			try (AssetFileDescriptor afd = getAssets().openFd("mov.mp4")) {
				mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			}
			mediaPlayer.setDisplay(holder);
			mediaPlayer.setOnCompletionListener(this);
	        
			mediaPlayer.prepare();
			mediaPlayer.start();
			// The return skips the finish below. A caught setup failure falls through and closes
			// the activity with the default cancelled result.
			startPlayback(this);
			return;
		} catch (IllegalArgumentException e) {
			Logger.logVerboseThrowable(logTag, "", e);
		} catch (IllegalStateException e) {
			Logger.logVerboseThrowable(logTag, "", e);
		} catch (IOException e) {
			Logger.logVerboseThrowable(logTag, "", e);
		}

		finish();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		// Finishing returns to the caller; MainActivity loads the tutorial-finish route for any
		// result.
		finish();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		boolean ret = false;

		// The back key asks before skipping instead of leaving straight away.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			showSkipDialog();
			ret = true;
		} else {
			ret = super.dispatchKeyEvent(event);
		}

		return ret;
	}

	public void showSkipDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setMessage(MiscUtils.getStringRes(R.string.skip_movie));
		alertDialogBuilder.setPositiveButton(MiscUtils.getStringRes(R.string.yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		alertDialogBuilder.setNegativeButton(MiscUtils.getStringRes(R.string.no), null);

		alertDialogBuilder.create();
		alertDialogBuilder.show();
	}

	private boolean areControlsVisible() {

		final ImageView skipButton = (ImageView)findViewById(R.id.img_btn_skip);
		final ImageView soundButton = (ImageView)findViewById(R.id.img_btn_sound);

		return skipButton.getVisibility() == View.VISIBLE || soundButton.getVisibility() == View.VISIBLE;
	}

	private void toggleControls() {
		final ImageView skipButton = (ImageView)findViewById(R.id.img_btn_skip);
		final ImageView soundButton = (ImageView)findViewById(R.id.img_btn_sound);

		// The skip button's visibility decides the state of both buttons. Showing them sets the
		// sound image from soundOn and restarts the hide timer.
		if(skipButton.getVisibility() == View.GONE) {
			skipButton.setVisibility(View.VISIBLE);
			soundButton.setVisibility(View.VISIBLE);
			if(soundOn) {
				soundButton.setImageResource(R.drawable.movie_vol_on);
			} else {
				soundButton.setImageResource(R.drawable.movie_vol_off);
			}
			scheduleControlsHide();
		} else {
			skipButton.setVisibility(View.GONE);
			soundButton.setVisibility(View.GONE);
		}
	}

	public void onClickSurface(View view) {
		toggleControls();
	}

	public void onClickSkipBtn(View view) {
		showSkipDialog();
		// The buttons are visible when tapped, so this hides them while the dialog is up.
		toggleControls();
	}

	public void onClickSoundBtn(View view) {
		// soundOn is flipped before the volume is applied. The toggle then hides the controls, and
		// they reappear with the new image.
		soundOn = !soundOn;
		adjustVolume(soundOn);
		toggleControls();
	}
}
