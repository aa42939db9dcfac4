/*
 * Paints lower priorities first, because the result is the second ordinal minus the first:
 * VERY_LOW (5) against VERY_HIGH (1) gives 1 - 5 = -4, so VERY_LOW sorts first. Equal priorities
 * fall back to ascending order.
 */
package com.dorlabex.vampire.de.droid.minigame.ringo.render;

import java.util.Comparator;

public class RenderOrderComparator implements Comparator {

	@Override
	public int compare(Object o1, Object o2) {
		Renderable i1 = (Renderable) o1;
		Renderable i2 = (Renderable) o2;
		return compareRenderables(i1, i2);
	}

	public int compareRenderables(Renderable i1, Renderable i2) {
		int result = i2.getPriority().ordinal() - i1.getPriority().ordinal();
		if (result == 0) {
			long diff = i1.getOrder() - i2.getOrder();
			result = diff > 0? 1: diff < 0? -1: 0;
		}
		return result;
	}
}
