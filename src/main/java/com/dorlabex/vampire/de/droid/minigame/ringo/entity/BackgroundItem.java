/*
 * Backdrop sprite, pinned to one fixed point each time it is reset.
 */
package com.dorlabex.vampire.de.droid.minigame.ringo.entity;

import com.dorlabex.vampire.de.droid.R;
import com.dorlabex.vampire.de.droid.minigame.ringo.render.Renderable;

public class BackgroundItem extends Sprite {
	@Override
	protected int getDrawableId() {
		return R.drawable.back;
	}

	@Override
	protected Renderable.RenderPriority getRenderLayer() {
		// VERY_LOW is the priority RenderOrderComparator paints first, so everything else queued
		// lands on top of it.
		return Renderable.RenderPriority.VERY_LOW;
	}

	@Override
	public void reset() {
		super.reset();
		setPosition(160, 206);
	}

}
