/*
 * Icon button with no border, fill or focus, sized by insets that the caller sets.
 */
package com.lorrerel.ui;

import java.awt.Insets;

import javax.swing.JButton;

/** A borderless icon button whose content insets are set explicitly. */
public class InsetButton extends JButton {
	private Insets mInsets = new Insets(0, 0, 0, 0);

	public InsetButton() {
		setBorderPainted(false);
		setContentAreaFilled(false);
		setFocusable(false);
	}

	public void setInsets(Insets insets) {
		mInsets = insets;
		setMargin(insets);
		revalidate();
	}

	@Override
	public Insets getInsets() {
		// Returns a copy so callers cannot change the stored insets; after setInsets(null) the
		// border's insets are used.
		return mInsets == null ? super.getInsets() : (Insets) mInsets.clone();
	}
}
