/*
 * An immutable value: three components set once and read back through getr, getg and getb.
 */
package com.lannetia.app.scripting.user;

/** An RGB colour for scripts, components 0 to 1. */
public class Color {
	private final double mR;
	private final double mG;
	private final double mB;

	/**
	 * Stored as given; nothing here checks the 0 to 1 range.
	 */
	public Color(double r, double g, double b) {
		mR = r;
		mG = g;
		mB = b;
	}

	public double getr() {
		return mR;
	}

	public double getg() {
		return mG;
	}

	public double getb() {
		return mB;
	}

	@Override
	public String toString() {
		return "Color(" + mR + ", " + mG + ", " + mB + ")";
	}
}
