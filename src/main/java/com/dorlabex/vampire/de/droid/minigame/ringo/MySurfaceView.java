/*
 * Surface view that runs the minigame's render loop on its own thread. Creating the surface starts
 * the thread, which adds a GameScene to the LayerManager. The loop then repeatedly locks the
 * canvas, renders with the elapsed seconds, paces itself through a FrameLimiter and posts the
 * canvas. Setting renderThread to null, from stop or surface destruction, ends the loop, after
 * which the layers are cleared.
 */
package com.dorlabex.vampire.de.droid.minigame.ringo;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dorlabex.vampire.de.droid.minigame.ringo.layer.Layer;
import com.dorlabex.vampire.de.droid.minigame.ringo.layer.LayerManager;
import com.dorlabex.vampire.de.droid.minigame.ringo.entity.GameScene;

public class MySurfaceView extends SurfaceView implements
		SurfaceHolder.Callback, Runnable {
	private SurfaceHolder surfaceHolder = getHolder();
	/**
	 * volatile so the loop sees a null written by stop or surfaceDestroyed from another thread.
	 */
	private volatile Thread renderThread; // スレッド
	private FrameLimiter frameLimiter; // fps計算用

	public MySurfaceView(Context context) {
		this(context, null);
	}

	public MySurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);

		surfaceHolder.addCallback(this);
		surfaceHolder.setFixedSize(getWidth(), getHeight());

		// fps計算インスタンス生成
		frameLimiter = new FrameLimiter();
		frameLimiter.reset(10); // average over the last 10 frames

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		renderThread = new Thread(this); // スレッド生成
		renderThread.start(); // スレッドスタート
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Thread thread = renderThread;
		renderThread = null;
		// The render loop ends, and clears its scene, before a new surface can start another.
		if (thread != null) {
			try {
				thread.join();
			} catch (InterruptedException e) {
			}
		}
	}

	@Override
	public void run() {
		LayerManager manager = LayerManager.getInstance();
		manager.add(new GameScene(), Layer.LayerPriority.EXTREMERY_HIGH);

		long deltaNanoTime = 0L;
		long startNanoTime = 0L;
		float mainDeltaTime = 0F;

		while (renderThread != null) {
			long nanoTime = System.nanoTime();
			// The first frame renders with a delta of 0. Later frames use the time since the
			// previous frame in seconds, e.g. 16666667 ns becomes about 0.0167 s.
			if (startNanoTime == 0L) {
				startNanoTime = nanoTime;
				deltaNanoTime = 0L;
				mainDeltaTime = 0F;
			} else {
				deltaNanoTime = nanoTime - startNanoTime;
				startNanoTime = nanoTime;
				mainDeltaTime = deltaNanoTime * 0.000000001F; // 十億分の一の値
			}
			Canvas c = surfaceHolder.lockCanvas(); // ロックしてCanvasをGETする

			if (c != null) {
				manager.render(mainDeltaTime, c);
			}

			// Pacing runs while the canvas is still locked, so the sleep happens before the frame
			// is posted.
			frameLimiter.tick();
			// sleep until the desired frame rate is reached
			frameLimiter.limitFrameRate();

			if (c != null) {
				surfaceHolder.unlockCanvasAndPost(c); // Canvasを開放する
			}

		}

		manager.clear();
	}

	public void stop() {

	    this.renderThread = null;
	}
}
