package com.lorrerel.ui;

import javax.swing.JPopupMenu;

/** A popup menu whose separators come from the platform. */
public class RPopupMenu extends JPopupMenu {
	/**
	 * Needs an installed platform.
	 */
	@Override
	public void addSeparator() {
		Platform.getPlatform().addSeparator(this);
	}
}
