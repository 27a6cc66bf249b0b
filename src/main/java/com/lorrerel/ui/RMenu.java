package com.lorrerel.ui;

import javax.swing.JMenu;

/** A menu whose separators come from the platform. */
public class RMenu extends JMenu {
	public RMenu(String text) {
		super(text);
	}

	/**
	 * Needs an installed platform.
	 */
	@Override
	public void addSeparator() {
		Platform.getPlatform().addSeparator(this);
	}
}
