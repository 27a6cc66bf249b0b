/*
 * An immutable pixel point. Subtracting two points gives a Delta2i offset, and asPoint2 converts
 * to user units.
 */
package com.lorrerel.geom;

/**
 * Immutable point in pixels.
 */
public final class Point2i {
	public final int x;
	public final int y;

	public Point2i(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public Point2 asPoint2() {
		return new Point2(x, y);
	}

	public Delta2i subtract(Point2i other) {
		// The offset from other to this: (5, 7) minus (2, 3) is (3, 4).
		return new Delta2i(x - other.x, y - other.y);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Point2i && ((Point2i) o).x == x && ((Point2i) o).y == y;
	}

	@Override
	public int hashCode() {
		return x * 31 + y;
	}
}
