/*
 * Single shared bundle of framework strings, read through the inherited Res lookups, plus a helper
 * that binds Escape in any dialog to its close box.
 */
package com.lorrerel.app;

import com.lorrerel.Res;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

/** Framework-level application strings. */
public class AppRes extends Res {
	public static final AppRes r = new AppRes();

	/**
	 * The private constructor keeps r the only instance; Res loads the properties file named after
	 * this class.
	 */
	private AppRes() {
	}

	/** Escape closes the dialog as its close box does. */
	public static void addCloseActionToDialog(JDialog dialog) {
		String key = "app.close.dialog";
		dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), key);
		dialog.getRootPane().getActionMap().put(key, new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Posting WINDOW_CLOSING, not calling dispose, lets the dialog's own close
				// listeners and close operation decide what happens.
				dialog.dispatchEvent(new java.awt.event.WindowEvent(dialog, java.awt.event.WindowEvent.WINDOW_CLOSING));
			}
		});
	}
}
