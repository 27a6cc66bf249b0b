package com.lorrerel.shape.widget;

import com.lorrerel.graphics.ColorRGB;

/**
 * Spinner for a confidence (a fuzzy truth value): red at false, yellow at unknown, green at true.
 */
public class FuzzyBooleanSpinner extends Spinner {
	public FuzzyBooleanSpinner() {
		// Starts at unknown, showing ? on a yellow wedge.
		setValue(0.5);
	}

	@Override
	protected ColorRGB wedgeColor(double v) {
		// Each half blends over its own 0 to 1 range: at 0.25 the wedge is halfway from red to
		// yellow, and at 0.75 halfway from yellow to green.
		return v < 0.5 ? ColorRGB.RED.interpolate(ColorRGB.YELLOW, 2 * v) : ColorRGB.YELLOW.interpolate(ColorRGB.GREEN, 2 * v - 1);
	}

	/** T above one half, F below, ? at one half. */
	@Override
	protected String symbol(double v) {
		return v > 0.5 ? "T" : v < 0.5 ? "F" : "?";
	}
}
