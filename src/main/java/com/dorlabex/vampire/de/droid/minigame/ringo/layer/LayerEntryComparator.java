/*
 * Orders entries by ascending priority ordinal, then by ascending id, so HIGH (2) sorts before MID
 * (3) and equal priorities keep the order they were added in.
 */
package com.dorlabex.vampire.de.droid.minigame.ringo.layer;

import java.util.Comparator;

public class LayerEntryComparator implements Comparator {

	@Override
	public int compare(Object arg0, Object arg1) {
		LayerEntry i0 = (LayerEntry) arg0;
		LayerEntry i1 = (LayerEntry) arg1;
		return compareEntries(i0, i1);
	}

	public int compareEntries(LayerEntry i0, LayerEntry i1) {
		int result;

		if (i0 == i1) {
			result = 0;
		} else {
			result = i0.getPriority().ordinal() - i1.getPriority().ordinal();
			if (result == 0) {
				long diff = i0.getId() - i1.getId();
				result = diff > 0? 1: diff < 0? -1: 0;
				if (result == 0) {
					// Distinct entries with equal priority and id would collapse into one in a
					// TreeSet, so ids must stay unique and unchanged while stored.
					throw new RuntimeException("equals: " + i0.getLayer() + " | " + i1.getLayer());
				}
			}
		}

		return result;
	}
}
