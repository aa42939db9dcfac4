/*
 * Keeps the player's bear state: position, facing, points, streak, time extensions and a countdown
 * deadline in wall-clock milliseconds. Each update, Sprite.update moves it by a velocity taken
 * from the current BearSize and facing. The X is then clamped to 42..278, and the score is
 * reported once the deadline has passed. Bitmap and Y come from a BearSprite. Hits raise points
 * and streak and restart the bear's hit frames. shrinkBear switches to SMALL and schedules a
 * DelayedAction that switches back. draw adds the time bar and the point text to the RenderQueue.
 */
package com.dorlabex.vampire.de.droid.minigame.ringo.entity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.dorlabex.vampire.de.droid.R;
import com.dorlabex.vampire.de.droid.minigame.ringo.GameActivity;
import com.dorlabex.vampire.de.droid.minigame.ringo.GameProgress;
import com.dorlabex.vampire.de.droid.minigame.ringo.render.Renderable.RenderPriority;
import com.dorlabex.vampire.de.droid.minigame.ringo.render.RenderQueue;
import com.dorlabex.vampire.de.droid.misc.ScreenMetrics;

import java.util.Locale;

public class PlayerSprite extends Sprite {

	private int points;
	private int streak;
	private int extensions;
	private long deadline;
	private boolean flipped;

	/**
	 * The HARD ordinal (1) feeds the rate formulas below; EASY contributes 0.
	 */
	private Difficulty difficulty = Difficulty.HARD;
	private BearSize size = BearSize.NORMAL;

	private BearSprite bear = new BearSprite();

	private Bitmap redBar = loadBitmap(R.drawable.redbar);

	enum Difficulty {
		EASY, HARD
	}

	@Override
	public Bitmap getBitmap() {
		return bear.getBitmap();
	}

	@Override
	protected int getDrawableId() {
		// Never reached through drawing, because getBitmap is overridden and the base getBitmap is
		// the only caller shown.
		throw new RuntimeException();
	}

	@Override
	public float getY() {
		return bear.getYOffset();
	}

	@Override
	public float getVelocityX() {
		// Facing decides the sign: flipped moves toward positive X. For example, NORMAL at streak
		// 0 gives +83.3 or -83.3 per second.
		return size.getSpeed() * (flipped ? 1 : -1);
	}

	public void reset() {
		// X starts at 160, between the clamp bounds 42 and 278; Y comes from the bear's offset.
		setPosition(160, getY());
		GameProgress progress = GameActivity.getInstance().getProgress();
		load(progress);
	}

	public void load(GameProgress progress) {
		points = progress.getLevel();
		// Points start from the progress level, and the deadline is now plus the level's time
		// limit in milliseconds.
		deadline = System.currentTimeMillis() + progress.getTimeLimit();
	}

	@Override
	public void update(float frameDeltaSeconds) {
		super.update(frameDeltaSeconds);

		// Clamping after the move keeps the bear inside 42..278. An exact bound value signals that
		// it hit an edge.
		float newX = clamp(getX(), 42, 278);
		setPosition(newX, getY());

		if (newX == 42 || newX == 278) {
			// Stop the walk animation at the edges.
			bear.stopWalk();
		}

		// This is checked on every update, so reportScore is called on each frame after the
		// deadline, not only once.
		if (System.currentTimeMillis() > deadline) {
			GameScene.getInstance().reportScore();
		}
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		drawTimeText(canvas);
		drawPointsText(canvas);
	}

	private void drawTimeText(Canvas canvas) {
		float bw = redBar.getWidth();
		float bh = redBar.getHeight();
		Rect imageRect = new Rect(0, 0, (int) bw, (int) bh);
		// The bar is scaled against 20000 ms, the same cap extendTime keeps. 10000 ms left draws
		// half the bitmap width, and 0 ms draws nothing.
		float rectWidth = bw * (getRemainingTime() / 20000f);
		float x1 = ScreenMetrics.getInstance().dpToPx(7);
		float y1 = ScreenMetrics.getInstance().dpToPx(6);
		float x2 = x1 + rectWidth;
		float y2 = y1 + bh;

		RectF destRect = new RectF(x1, y1, x2, y2);
		RenderQueue.getInstance().addBitmapRect(RenderPriority.VERY_HIGH,
				redBar, imageRect, destRect, null);

		float textSize = ScreenMetrics.getInstance().dpToPx(18);
		Paint textPaint = new Paint();
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(textSize);
		textPaint.setTextAlign(Align.LEFT);
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		textPaint.setShadowLayer(1, 1, 1, 0x88000000);

		String timeLeftText = "Time : " + formatTimeLeft() + " sec.";
		Rect textMeasure = new Rect();
		textPaint.getTextBounds(timeLeftText, 0, timeLeftText.length(),
				textMeasure);
		// Puts the baseline half the spare height above the bar's bottom, which centres the text
		// in the bar.
		float offset = (bh - textMeasure.height()) / 2;
		float offseth = ScreenMetrics.getInstance().dpToPx(1);
		RenderQueue.getInstance().addText(RenderPriority.EXTREMERY_HIGH,
				timeLeftText, x1 + offseth, y2 - offset, textPaint);
	}

	private void drawPointsText(Canvas canvas) {
		float textSize = ScreenMetrics.getInstance().dpToPx(24);
		Paint textPaint = new Paint();
		textPaint.setColor(Color.RED);
		textPaint.setTextSize(textSize);
		textPaint.setTextAlign(Align.LEFT);
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		textPaint.setShadowLayer(1, 1, 1, 0x88000000);

		String pointsText = "Point : " + points;
		Rect textMeasure = new Rect();
		textPaint.getTextBounds(pointsText, 0, pointsText.length(),
				textMeasure);
		float x = ScreenMetrics.getInstance().dpToPx(173);
		float y = ScreenMetrics.getInstance().dpToPx(31);
		// Centres the text within a 31 dp band, then shifts it down 7 dp.
		float offset = (y - textMeasure.height()) / 2;
		y += ScreenMetrics.getInstance().dpToPx(7);
		RenderQueue.getInstance().addText(RenderPriority.EXTREMERY_HIGH,
				pointsText, x, y - offset, textPaint);
	}

	private String formatTimeLeft() {
		float seconds = getRemainingTime() / 1000f;
		return String.format(Locale.US, "%.1f", seconds);
	}

	public long getRemainingTime() {
		long result = deadline - System.currentTimeMillis();
		// Clamped at zero, so after the deadline the bar and text show 0 rather than a negative
		// time.
		return result >= 0 ? result : 0;
	}

	public void onClickChgDir() {
		flipped = !flipped;
		bear.onClickChgDir();
	}

	public boolean isFlipped() {
		return flipped;
	}

	protected float getScoreRate() {
		// Worked example on HARD: the difficulty rate is 2.5. With 2 extensions (0.4) and streak 3
		// (0.3), the result is (2.5 + 0.4 + 0.3) × 100 = 320.
		float difficultyRate = 1 + (difficulty.ordinal() * 1.5f);
		float timeRate = extensions * 0.2f;
		float streakRate = streak * 0.1f;
		float total = (difficultyRate + timeRate + streakRate) * 100;
		return total;
	}

	protected float getBaseRate() {
		// EASY gives 100 and HARD gives 220.
		return (1 + (difficulty.ordinal() * 1.2f)) * 100;
	}

	public void hit() {
		// Points are added before the streak increments, so the first hit scores 1 and the third
		// consecutive hit scores 3.
		points += 1 + streak * 1;
		streak++;
		new ScorePopupItem();
		bear.restartHitTimer();
	}

	public void extendTime() {
		// Adds up to 10000 ms, but never pushes the remaining time past 20000. With 15000 ms left
		// it adds 5000; with 0 left it adds 10000.
		long addition = Math.min(10000, 20000 - getRemainingTime());
		deadline += addition;
		extensions++;
	}

	public void shrinkBear() {
		new SmokePuff();
		// Each call schedules its own reset 5000 ms later. A second shrink inside that window does
		// not cancel the first reset, which still sets NORMAL when it fires.
		size = BearSize.SMALL;

		DelayedAction resetAction = new DelayedAction();
		resetAction.setCallback(new Updatable() {
			@Override
			public void update() {
				size = BearSize.NORMAL;
			}
		});
		resetAction.setDelay(5000);
	}

	public void resetStreak() {
		streak = 0;
	}

	public static float clamp(float value, float min, float max) {
		return value < min ? min : value > max ? max : value;
	}

	public BearSize getSize() {
		return size;
	}

	public void setFlipped(boolean flipped) {
		this.flipped = flipped;
	}

	public int getStreak() {
		return streak;
	}

	public int getPoints() {
		return points;
	}

}
