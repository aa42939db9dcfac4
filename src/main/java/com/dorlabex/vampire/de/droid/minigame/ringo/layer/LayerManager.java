/*
 * Singleton that keeps layers in two sorted sets, pending and active, and runs one frame per
 * render call. New layers are reset and activated, then every active layer updates, then every one
 * draws, and finally layers marked by remove are dropped. add only touches the pending set and
 * remove only sets a flag, so layers may call them from inside reset, update or draw.
 */
package com.dorlabex.vampire.de.droid.minigame.ringo.layer;

import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public class LayerManager {
	private static LayerManager instance = new LayerManager();

	public static LayerManager getInstance() {
		return instance;
	}

	private int idCounter;
	private SortedSet<LayerEntry> added = new TreeSet<LayerEntry>(new LayerEntryComparator());
	private SortedSet<LayerEntry> active = new TreeSet<LayerEntry>(new LayerEntryComparator());

	private LayerManager() {
		;
	}

	public void add(Layer layer) {
		add(layer, Layer.LayerPriority.MID);
	}

	private int nextId() {
		return ++idCounter;
	}

	public void add(Layer layer, Layer.LayerPriority priority) {
		int id = nextId();
		LayerEntry entry = new LayerEntry();
		entry.setId(id);
		entry.setPriority(priority);
		entry.setLayer(layer);
		// Enters the pending set; the layer is reset and becomes active on the next flush.
		added.add(entry);
	}

	public void remove(Layer layer) {
		LayerEntry entry = findEntry(layer);
		// Only marks the entry; the layer still updates and draws for the rest of this frame and
		// leaves in removeExpired.
		entry.setExpired(true);
	}

	private LayerEntry findEntry(Layer layer) {
		// Only active entries are searched, and if a layer was added twice only the first match is
		// returned.
		for (LayerEntry entry : active) {
			if (entry.getLayer() == layer) {
				return entry;
			}
		}

		return LayerEntry.EMPTY;
	}

	private void flushPending() {
		// Iterating a copy lets reset add more layers to added; those stay pending and are reset
		// on the following flush.
		SortedSet<LayerEntry> pending = new TreeSet<LayerEntry>(new LayerEntryComparator());
		for (LayerEntry entry : added) {
			pending.add(entry);
		}

		List<LayerEntry> flushed = new ArrayList<LayerEntry>();
		for (LayerEntry entry : pending) {
			entry.getLayer().reset();
			flushed.add(entry);
		}

		active.addAll(flushed);
		added.removeAll(flushed);
	}

	private void updateAll(float deltaSeconds) {
		for (LayerEntry entry : active) {
			entry.getLayer().update(deltaSeconds);
		}
	}

	private void drawAll(Canvas canvas) {
		for (LayerEntry entry : active) {
			entry.getLayer().draw(canvas);
		}
	}

	private void removeExpired() {
		List<LayerEntry> items = new ArrayList<LayerEntry>();
		for (LayerEntry entry : active) {
			if (entry.isExpired()) {
				items.add(entry);
			}
		}

		active.removeAll(items);
	}

	public void render(float deltaSeconds, Canvas canvas) {
		flushPending();
		updateAll(deltaSeconds);
		drawAll(canvas);
		removeExpired();
	}

	public void clear() {
		flushPending();
		for (LayerEntry entry : active) {
			remove(entry.getLayer());
		}
		removeExpired();
		// Layers that the flushed layers added in their reset go too.
		added.clear();

		// Ids restart only after every active and pending entry is gone, so no new id can collide
		// with a live one.
		idCounter = 0;
	}
}
