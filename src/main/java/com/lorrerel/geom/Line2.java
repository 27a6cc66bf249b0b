/*
 * Holds two endpoints as given; it computes nothing.
 */
package com.lorrerel.geom;

/**
 * Immutable line segment.
 */
public final class Line2 {
	public final Point2 start;
	public final Point2 end;

	public Line2(Point2 start, Point2 end) {
		this.start = start;
		this.end = end;
	}
}
