package com.lorrerel.ui.text;

import java.text.AttributedString;

/** Chooses the font size for a text that is to be laid out. */
public interface FontSizeFunctor {
	public float getIdealSize(String s);

	/**
	 * The basic implementation sizes attributed text by its characters alone.
	 */
	public float getIdealSize(AttributedString s);
}
