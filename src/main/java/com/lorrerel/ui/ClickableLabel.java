package com.lorrerel.ui;

import com.lorrerel.graphics.ColorRGB;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;

/**
 * Holds a static helper only and is never instantiated.
 */
public final class ClickableLabel {
	private ClickableLabel() {
	}

	/**
	 * Makes the label act as a link: drawn in the inactive colour, the active one while the pointer
	 * is over it, calling the listener on a click.
	 */
	public static void makeClickableLabel(JLabel label, ColorRGB inactive, ColorRGB active, ActionListener listener) {
		label.setForeground(inactive.asColor());
		label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		label.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				label.setForeground(active.asColor());
			}

			@Override
			public void mouseExited(MouseEvent e) {
				label.setForeground(inactive.asColor());
			}

			// Any mouse button counts as a click.
			@Override
			public void mouseClicked(MouseEvent e) {
				// The command is the label's text at click time, so one listener shared by several
				// labels can tell them apart.
				listener.actionPerformed(new ActionEvent(label, ActionEvent.ACTION_PERFORMED, label.getText()));
			}
		});
	}
}
