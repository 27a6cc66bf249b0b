package com.lorrerel.geom;

/**
 * Shaping functions for animation fractions.
 */
public final class GeometryUtils {
	private GeometryUtils() {
	}

	/** 0 at t = 0, 1 at t = 0.5, 0 at t = 1. */
	public static double sawtoothUpThenDown(double t) {
		return 1.0 - sawtoothDownThenUp(t);
	}

	/** 1 at t = 0, 0 at t = 0.5, 1 at t = 1. */
	public static double sawtoothDownThenUp(double t) {
		// t is clamped to 0..1 first. Example: t = 0.25 gives 0.5.
		return Math.abs(2.0 * Math.max(0.0, Math.min(1.0, t)) - 1.0);
	}
}
