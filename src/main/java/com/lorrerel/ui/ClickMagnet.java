package com.lorrerel.ui;

import com.lorrerel.geom.Point2;

/** Lets a shape move a click location before it is used. */
public interface ClickMagnet {
	/**
	 * Returns the location to use in place of the click.
	 */
	Point2 magnetizeClick(Point2 click);
}
