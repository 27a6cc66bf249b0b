package com.lorrerel.geom;

/**
 * Immutable insets: left and top in min, right and bottom in max. Negative values grow.
 */
public final class Insets2 {
	public final Delta2 min;
	public final Delta2 max;

	public Insets2(double all) {
		this(all, all, all, all);
	}

	public Insets2(double left, double top, double right, double bottom) {
		// min holds left and top and max holds right and bottom, which is how Rect2.inset and
		// Delta2.inset read them.
		min = new Delta2(left, top);
		max = new Delta2(right, bottom);
	}

	public Insets2 negate() {
		return new Insets2(-min.dx, -min.dy, -max.dx, -max.dy);
	}

	public double getLeft() {
		return min.dx;
	}
}
