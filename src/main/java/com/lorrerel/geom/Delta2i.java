package com.lorrerel.geom;

/**
 * Immutable size or offset in pixels.
 */
public final class Delta2i {
	public final int dx;
	public final int dy;

	public Delta2i(int dx, int dy) {
		this.dx = dx;
		this.dy = dy;
	}

	public Delta2i add(int ddx, int ddy) {
		return new Delta2i(dx + ddx, dy + ddy);
	}

	public Delta2 asDelta2() {
		// Exact, since every int fits in a double.
		return new Delta2(dx, dy);
	}

	public Delta2i clampGreaterEqual(Delta2i min) {
		return new Delta2i(Math.max(dx, min.dx), Math.max(dy, min.dy));
	}

	/** Scaled and rounded up, so a capacity never falls short of the size. */
	public Delta2i multiply(double f) {
		// Example: (3, 5) by 1.5 gives (5, 8), from 4.5 and 7.5.
		return new Delta2i((int) Math.ceil(dx * f), (int) Math.ceil(dy * f));
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Delta2i && ((Delta2i) o).dx == dx && ((Delta2i) o).dy == dy;
	}

	@Override
	public int hashCode() {
		return dx * 31 + dy;
	}

	@Override
	public String toString() {
		return "[" + dx + " x " + dy + "]";
	}
}
