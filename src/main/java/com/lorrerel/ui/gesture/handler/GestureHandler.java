package com.lorrerel.ui.gesture.handler;

import com.lorrerel.geom.Point2;

/** Handles one press-drag-release gesture that a GestureManager routes to it. */
public abstract class GestureHandler {
	/**
	 * Every hook does nothing by default, so subclasses override only the ones they need.
	 */
	public void pressed(Point2 location) {
	}

	public void dragged(Point2 location) {
	}

	public void released(Point2 location) {
	}

	/** The gesture was abandoned before release. */
	public void cancelled() {
	}
}
