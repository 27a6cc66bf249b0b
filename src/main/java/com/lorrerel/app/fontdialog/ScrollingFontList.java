/*
 * Wraps a single-selection JList in a scroll pane. The list holds the font family names that the
 * local graphics environment reports, read once at construction, and getList exposes it to
 * callers.
 */
package com.lorrerel.app.fontdialog;

import java.awt.GraphicsEnvironment;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/** A scrolling list of the installed font family names. */
public class ScrollingFontList extends JScrollPane {
	private final JList<String> mList;

	public ScrollingFontList() {
		mList = new JList<>(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
		mList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		setViewportView(mList);
	}

	public JList<String> getList() {
		return mList;
	}
}
