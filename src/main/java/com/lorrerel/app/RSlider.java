package com.lorrerel.app;

import com.lorrerel.ui.Platform;

import java.text.DecimalFormat;
import java.util.Hashtable;

import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.plaf.basic.BasicSliderUI;

/**
 * A slider over a double range. The range is split into majorTicks intervals, each with
 * minorTicks minor marks between its ends.
 */
public class RSlider extends JSlider {
	private final double mMin, mMax;
	private final int mMajorSpacing;

	public RSlider(int orientation, double min, double max, int minorTicks, int majorTicks, double value) {
		// The int range has majorTicks × (minorTicks + 1) × 20 steps; 4 major and 4 minor give
		// 400, so major spacing 100 and minor 20.
		super(orientation, 0, majorTicks * (minorTicks + 1) * 20, 0);
		mMin = min;
		mMax = max;
		mMajorSpacing = getMaximum() / majorTicks;
		setMajorTickSpacing(mMajorSpacing);
		setMinorTickSpacing(mMajorSpacing / (minorTicks + 1));
		setPaintTicks(true);
		setDoubleValue(value);
		// The platform may supply its own UI; null keeps the look and feel's default.
		BasicSliderUI ui = Platform.getPlatform() == null ? null : Platform.getPlatform().createSliderUI(this);
		if (ui != null) {
			setUI(ui);
		}
	}

	public double getDoubleValue() {
		// Maps 0..maximum linearly onto min..max; step 100 of 400 over [0,1] gives 0.25.
		return mMin + (mMax - mMin) * getValue() / getMaximum();
	}

	public void setDoubleValue(double v) {
		// Rounded to the nearest step; JSlider's model clamps values outside the range.
		setValue((int) Math.round((v - mMin) / (mMax - mMin) * getMaximum()));
	}

	/** Labels every major tick with its value in that format. */
	public void labelMajorTickMarks(DecimalFormat format) {
		Hashtable<Integer, JLabel> labels = new Hashtable<>();
		for (int i = 0; i <= getMaximum(); i += mMajorSpacing) {
			labels.put(i, new JLabel(format.format(mMin + (mMax - mMin) * i / getMaximum())));
		}
		setLabelTable(labels);
		setPaintLabels(true);
	}
}
