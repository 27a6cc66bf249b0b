/*
 * An immutable two-component size or offset. Every operation returns a new Delta2, and width and
 * height read the same fields as dx and dy.
 */
package com.lorrerel.geom;

/**
 * Immutable size or offset in user units.
 */
public final class Delta2 {
	public static final Delta2 ZERO = new Delta2(0, 0);

	public final double dx;
	public final double dy;

	public Delta2(double dx, double dy) {
		this.dx = dx;
		this.dy = dy;
	}

	public double width() {
		return dx;
	}

	public double height() {
		return dy;
	}

	public Delta2 setDX(double dx) {
		return new Delta2(dx, dy);
	}

	public Delta2 setDY(double dy) {
		return new Delta2(dx, dy);
	}

	public Delta2 add(double ddx, double ddy) {
		return new Delta2(dx + ddx, dy + ddy);
	}

	public Delta2 multiply(double f) {
		return new Delta2(dx * f, dy * f);
	}

	/** Each component at least that of min. */
	public Delta2 clampGreaterEqual(Delta2 min) {
		// For example, (3, 8) clamped by (5, 5) gives (5, 8).
		return new Delta2(Math.max(dx, min.dx), Math.max(dy, min.dy));
	}

	/** Shrinks by left + right and top + bottom; negated insets grow. */
	public Delta2 inset(Insets2 insets) {
		// With insets of left 1, top 2, right 3 and bottom 4, a size of 10 x 10 becomes 6 x 4.
		return new Delta2(dx - insets.min.dx - insets.max.dx, dy - insets.min.dy - insets.max.dy);
	}

	public Delta2 interpolate(Delta2 to, double t) {
		// A linear blend: t = 0 gives this, t = 1 gives to, and t = 0.5 between 10 and 20 gives
		// 15; a t outside 0..1 extrapolates.
		return new Delta2(dx + (to.dx - dx) * t, dy + (to.dy - dy) * t);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Delta2 && ((Delta2) o).dx == dx && ((Delta2) o).dy == dy;
	}

	@Override
	public int hashCode() {
		return Double.hashCode(dx) * 31 + Double.hashCode(dy);
	}

	@Override
	public String toString() {
		return "[" + dx + " x " + dy + "]";
	}
}
