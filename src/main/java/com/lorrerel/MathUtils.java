package com.lorrerel;

public final class MathUtils {
	public static final double EPSILON = 1e-9;

	private MathUtils() {
	}

	public static double clamp(double v, double lo, double hi) {
		return v < lo ? lo : (v > hi ? hi : v);
	}

	/** The point at fraction t from a to b: a + t(b - a). */
	public static double denormalize(double t, double a, double b) {
		return a + t * (b - a);
	}

	public static boolean approximatelyEquals(double a, double b) {
		// Relative tolerance above magnitude 1, absolute below: 1e6 and 1e6+0.0005 are equal, 0
		// and 2e-9 are not.
		return Math.abs(a - b) <= EPSILON * Math.max(1, Math.max(Math.abs(a), Math.abs(b)));
	}

	public static double max(double a, double b, double c) {
		return Math.max(a, Math.max(b, c));
	}
}
