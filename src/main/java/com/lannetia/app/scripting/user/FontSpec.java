package com.lannetia.app.scripting.user;

import java.awt.Font;

/**
 * A font for scripts: family, AWT style bits and size (0 sizes automatically), with the metrics
 * measured for it once they are set.
 */
public class FontSpec {
	private final String mFamily;
	private final int mStyle;
	private final int mSize;
	private double mUppercaseHeight;
	private double mAscent;
	private double mDescent;
	/**
	 * Set by any one of the three setters, so it is true even while the other metrics are still 0.
	 */
	private boolean mHasExtraData;

	/**
	 * A size of 0 means automatic sizing.
	 */
	public FontSpec(String family, int style, int size) {
		mFamily = family;
		mStyle = style;
		mSize = size;
	}

	public FontSpec(Font font) {
		this(font.getFamily(), font.getStyle(), font.getSize());
	}

	public String getFamily() {
		return mFamily;
	}

	public int getStyle() {
		return mStyle;
	}

	public int getSize() {
		return mSize;
	}

	public double getUppercaseHeight() {
		return mUppercaseHeight;
	}

	public void setUppercaseHeight(double h) {
		mUppercaseHeight = h;
		mHasExtraData = true;
	}

	public double getAscent() {
		return mAscent;
	}

	public void setAscent(double a) {
		mAscent = a;
		mHasExtraData = true;
	}

	public double getDescent() {
		return mDescent;
	}

	public void setDescent(double d) {
		mDescent = d;
		mHasExtraData = true;
	}

	/** True once the metrics are set. */
	public boolean hasExtraData() {
		return mHasExtraData;
	}

	@Override
	public String toString() {
		return "FontSpec(" + mFamily + ", " + mStyle + ", " + mSize + ")";
	}
}
