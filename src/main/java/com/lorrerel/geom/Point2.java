/*
 * An immutable point. Each operation returns a new Point2, and it works with Delta2 for offsets
 * and Rect2 for clamping.
 */
package com.lorrerel.geom;

/**
 * Immutable point in user units.
 */
public final class Point2 {
	public static final Point2 ZERO = new Point2(0, 0);

	public final double x;
	public final double y;

	public Point2(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public Point2 add(double dx, double dy) {
		return new Point2(x + dx, y + dy);
	}

	public Point2 subtract(Delta2 d) {
		return new Point2(x - d.dx, y - d.dy);
	}

	public Delta2 asDelta2() {
		return new Delta2(x, y);
	}

	/** The nearest point inside r. */
	public Point2 clampInside(Rect2 r) {
		// Each axis is clamped on its own: in a rectangle at (0, 0) of size 10 x 10, the point
		// (15, -2) becomes (10, 0).
		return new Point2(Math.max(r.xMin(), Math.min(x, r.xMax())), Math.max(r.yMin(), Math.min(y, r.yMax())));
	}

	public double distance(Point2 p) {
		// Math.hypot avoids overflow in the squared differences.
		return Math.hypot(p.x - x, p.y - y);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Point2 && ((Point2) o).x == x && ((Point2) o).y == y;
	}

	@Override
	public int hashCode() {
		return Double.hashCode(x) * 31 + Double.hashCode(y);
	}

	@Override
	public String toString() {
		return "(" + x + ", " + y + ")";
	}
}
