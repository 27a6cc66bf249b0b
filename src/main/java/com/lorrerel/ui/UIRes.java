package com.lorrerel.ui;

import com.lorrerel.Res;

/** Strings and icons of the UI components. */
public class UIRes extends Res {
	/**
	 * The private constructor keeps this the only instance.
	 */
	public static final UIRes r = new UIRes();

	private UIRes() {
	}
}
