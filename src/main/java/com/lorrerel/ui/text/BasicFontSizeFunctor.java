package com.lorrerel.ui.text;

import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.text.CharacterIterator;

/**
 * Sizes text by its length: the largest size up to a short text, shrinking linearly to the
 * smallest size at a long text and beyond.
 */
public class BasicFontSizeFunctor implements FontSizeFunctor {
	/**
	 * Twelve to 24 points: text up to 8 characters gets 24, text of 60 or more gets 12.
	 */
	public static final FontSizeFunctor DEFAULT = new BasicFontSizeFunctor(12, 24, 8, 60);

	private final float mMinSize;
	private final float mMaxSize;
	private final int mShortLength;
	private final int mLongLength;

	public BasicFontSizeFunctor(float minSize, float maxSize, int shortLength, int longLength) {
		mMinSize = minSize;
		mMaxSize = maxSize;
		mShortLength = shortLength;
		mLongLength = longLength;
	}

	@Override
	public float getIdealSize(String s) {
		// Null counts as empty, and surrounding whitespace is not counted, so blank text gets the
		// largest size.
		int n = s == null ? 0 : s.trim().length();
		// The fraction of the way from short to long, clamped to 0..1. With DEFAULT, 34 characters
		// give (34 - 8) / 52 = 0.5 and size 18.
		double t = Math.min(1.0, Math.max(0.0, (double)(n - mShortLength) / (mLongLength - mShortLength)));
		// Sizes are rounded to whole points.
		return Math.round(mMaxSize - t * (mMaxSize - mMinSize));
	}

	@Override
	public float getIdealSize(AttributedString s) {
		StringBuilder b = new StringBuilder();
		AttributedCharacterIterator it = s.getIterator();
		// Attributes are dropped, so only the characters decide the size.
		for (char c = it.first(); c != CharacterIterator.DONE; c = it.next())
			b.append(c);
		return getIdealSize(b.toString());
	}
}
