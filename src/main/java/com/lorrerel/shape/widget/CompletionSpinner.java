package com.lorrerel.shape.widget;

import com.lorrerel.graphics.ColorRGB;

/**
 * Spinner for a task's completion fraction.
 */
public class CompletionSpinner extends Spinner {
	private static final ColorRGB COLOR = new ColorRGB(0.3, 0.75, 0.3);

	@Override
	protected ColorRGB wedgeColor(double v) {
		// The same green at every value.
		return COLOR;
	}

	/** A tick when complete, nothing otherwise. */
	@Override
	protected String symbol(double v) {
		// Values above 1 also show the tick.
		return v >= 1.0 ? "\u2713" : "";
	}
}
