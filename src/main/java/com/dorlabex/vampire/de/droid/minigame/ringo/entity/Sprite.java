/*
 * Base for drawables that have a position and velocity in dp. update advances the position by
 * velocity times delta seconds. draw converts the position to pixels and queues the bitmap centred
 * there. Subclasses supply a drawable id and may override the bitmap, position, velocity, paint
 * and render layer getters. update, draw and the hit box all read through those getters, so
 * overrides such as PlayerSprite's Y or SmokePuff's X take effect everywhere.
 */
package com.dorlabex.vampire.de.droid.minigame.ringo.entity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.dorlabex.vampire.de.droid.minigame.ringo.layer.Layer;
import com.dorlabex.vampire.de.droid.minigame.ringo.render.BitmapCache;
import com.dorlabex.vampire.de.droid.minigame.ringo.render.Renderable;
import com.dorlabex.vampire.de.droid.minigame.ringo.render.RenderQueue;
import com.dorlabex.vampire.de.droid.misc.ScreenMetrics;

public abstract class Sprite implements Layer {

	private float x;
	private float y;
	private float velocityX;
	private float velocityY;

	protected Renderable.RenderPriority getRenderLayer() {
		return Renderable.RenderPriority.MID;
	}

	public static Bitmap loadBitmap(int drawableId) {
		return BitmapCache.getInstance().getBitmap(drawableId);
	}

	@Override
	public void reset() {

	}

	@Override
	public void update(float deltaSeconds) {
		// Reading through the getters lets subclass overrides drive movement. For example, x 100
		// with velocity -83.3 over 0.016 s becomes about 98.67.
		x = getX() + getVelocityX() * deltaSeconds;
		y = getY() + getVelocityY() * deltaSeconds;
	}

	@Override
	public void draw(Canvas canvas) {
		float cx = ScreenMetrics.getInstance().dpToPx(getX());
		float cy = ScreenMetrics.getInstance().dpToPx(getY());
		// Subtracting half the bitmap size centres the image on the sprite's position.
		float x = cx - getBitmap().getWidth() / 2f;
		float y = cy - getBitmap().getHeight() / 2f;
		RenderQueue.getInstance().addBitmap(getRenderLayer(), getBitmap(), x, y, createPaint());
	}

	protected Paint createPaint() {
		return null;
	}

	public void setPosition(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public void setVelocity(float vx, float vy) {
		this.velocityX = vx;
		this.velocityY = vy;
	}

	public double getScaledWidth() {
		int pxWidth = getBitmap().getWidth();
		// Width converted from pixels back to dp so it matches the dp positions.
		return ScreenMetrics.getInstance().pxToDp(pxWidth);
	}

	/**
	 * Returns the effective hit box width in dp units.
	 */
	public double getHitWidth() {
		return getScaledWidth();
	}

	/**
	 * Returns the effective hit box height in dp units.
	 */
	public double getHitHeight() {
		// Height also uses the bitmap width, so the hit box is square.
		return getScaledWidth();
	}

	public Rect getHitBox() {
		double hitHeight = getHitHeight();
		double hitWidth = getHitWidth();
		// Edges are truncated to int. A centre of 100 with width 41 gives left (int)79.5 = 79 and
		// right (int)120.5 = 120.
		int left = (int) (getX() - (hitWidth / 2));
		int top = (int) (getY() - (hitHeight / 2));
		int right = (int) (getX() + (hitWidth / 2));
		int bottom = (int) (getY() + (hitHeight / 2));
		return new Rect(left, top, right, bottom);
	}

	public Bitmap getBitmap() {
		return BitmapCache.getInstance().getBitmap(getDrawableId());
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public float getVelocityX() {
		return velocityX;
	}

	public float getVelocityY() {
		return velocityY;
	}

	protected abstract int getDrawableId();

}
