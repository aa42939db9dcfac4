/*
 * Record LayerManager keeps for each added layer. Its priority and id form the sort key, and
 * expired marks it for removal at the end of a render.
 */
package com.dorlabex.vampire.de.droid.minigame.ringo.layer;

public class LayerEntry {
	/**
	 * Shared sentinel returned when a lookup finds no entry.
	 */
	public static final LayerEntry EMPTY = new LayerEntry();
	private int id;
	private Layer.LayerPriority priority;
	private Layer layer;
	private boolean expired;

	public Layer.LayerPriority getPriority() {
		return priority;
	}

	public void setPriority(Layer.LayerPriority priority) {
		this.priority = priority;
	}

	public Layer getLayer() {
		return layer;
	}

	public void setLayer(Layer layer) {
		this.layer = layer;
	}

	public boolean isExpired() {
		return expired;
	}

	public void setExpired(boolean expired) {
		this.expired = expired;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public LayerEntry() {
		;
	}
}
