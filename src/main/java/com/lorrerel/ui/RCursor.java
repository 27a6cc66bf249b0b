/*
 * Switches a component's cursor to the wait cursor and back to the default one.
 */
package com.lorrerel.ui;

import java.awt.Component;
import java.awt.Cursor;

public final class RCursor {
	private RCursor() {
	}

	public static void setWait(Component c) {
		c.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	public static void cancelWait(Component c) {
		c.setCursor(Cursor.getDefaultCursor());
	}
}
