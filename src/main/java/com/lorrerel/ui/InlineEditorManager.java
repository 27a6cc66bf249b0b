package com.lorrerel.ui;

import com.lorrerel.app.platform.PopupManager;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.util.HashSet;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Owns one inline editor or popup. While it shows, clicks outside it close it, except on the
 * buttons, actions and component classes allowed here.
 */
public class InlineEditorManager {
	public interface InlineListener {
		void inlineEditorClosed();
	}

	private final JComponent mEditor;
	/**
	 * Buttons, actions and classes share one set. A class entry matches only that exact class, not
	 * its subclasses.
	 */
	private final Set<Object> mAllowed = new HashSet<>();
	private InlineListener mListener;

	public InlineEditorManager(JComponent editor) {
		mEditor = editor;
	}

	/** True while a modal dialog is showing, so outside clicks must be ignored. */
	public static boolean inModalDialog() {
		// getWindows also lists hidden windows, hence the visibility check.
		for (Window w : Window.getWindows()) {
			if (w instanceof Dialog && ((Dialog) w).isModal() && w.isVisible()) {
				return true;
			}
		}
		return false;
	}

	public void setInlineListener(InlineListener listener) {
		mListener = listener;
	}

	/** Allows clicks on a button, an action or a component class without closing the editor. */
	public void allow(Object buttonActionOrClass) {
		mAllowed.add(buttonActionOrClass);
	}

	public boolean isAllowed(AbstractButton button) {
		return mAllowed.contains(button);
	}

	public boolean isAllowed(Action action) {
		// A null action is never allowed, even when null was passed to allow.
		return action != null && mAllowed.contains(action);
	}

	public boolean isAllowed(Class<?> cls) {
		return mAllowed.contains(cls);
	}

	public boolean isInEditor(Component c) {
		// True for the editor itself as well as for anything inside it.
		return c != null && SwingUtilities.isDescendingFrom(c, mEditor);
	}

	public JComponent getEditor() {
		return mEditor;
	}

	/** Shows the editor and starts watching outside clicks. */
	public void show() {
		mEditor.setVisible(true);
		// The editor is made visible before it is registered for outside-click watching.
		PopupManager.registerPopup(this);
	}

	/** Hides the editor; cancel tells that its changes are dropped. */
	public void performHide(boolean cancel) {
		mEditor.setVisible(false);
		editorHidden(cancel);
	}

	/** Closes the editor by itself, keeping its changes. */
	public void close() {
		// Only close notifies the listener; performHide by itself does not.
		performHide(false);
		if (mListener != null) {
			mListener.inlineEditorClosed();
		}
	}

	/** Called after the editor is hidden. */
	protected void editorHidden(boolean cancel) {
	}
}
