/*
 * Static helpers that wrap a component's current border in a new empty, titled or etched border,
 * so repeated calls nest outward.
 */
package com.lorrerel.ui;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.border.Border;

/** Adds a border outside the component's current one. */
public final class BorderUtils {
	private BorderUtils() {
	}

	public static void addEmptyBorder(JComponent c, int width) {
		add(c, BorderFactory.createEmptyBorder(width, width, width, width));
	}

	public static void addTitledBorder(JComponent c, String title) {
		add(c, BorderFactory.createTitledBorder(title));
	}

	public static void addEtchedBorder(JComponent c) {
		add(c, BorderFactory.createEtchedBorder());
	}

	private static void add(JComponent c, Border outside) {
		Border inside = c.getBorder();
		// The new border goes outside the old one; calling addTitledBorder and then addEmptyBorder
		// leaves the padding outside the title.
		c.setBorder(inside == null ? outside : BorderFactory.createCompoundBorder(outside, inside));
	}
}
