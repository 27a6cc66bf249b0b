/*
 * Closes an active inline editor when the user clicks or switches away from it. registerPopup()
 * stores the editor in a single shared instance and installs that instance as a global AWT
 * listener for mouse and window events. The editor is hidden with performHide(true), its reference
 * is cleared and the listener is removed whenever any of the following happens: a window closes,
 * deactivates or loses focus without a JDialog being involved; the mouse is pressed outside the
 * editor, a JMenu and the allowed components; or the mouse is released over a menu item that is
 * not allowed. Access to the stored editor is synchronized on the shared instance.
 */
package com.lorrerel.app.platform;

import com.lorrerel.ui.InlineEditorManager;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

public class PopupManager implements InlineEditorManager.InlineListener, AWTEventListener {
	private InlineEditorManager mInlineEditor;

	private static PopupManager sSharedInstance = new PopupManager();

	public static void registerPopup(InlineEditorManager inlineEditor) {
		synchronized (sSharedInstance) {
			sSharedInstance.grabWindow();
			sSharedInstance.mInlineEditor = inlineEditor;
			inlineEditor.setInlineListener(sSharedInstance);
		}
	}

	private PopupManager() {
	}

	/**
	 * The listener is added inside a privileged block so that registering a toolkit-wide listener
	 * is not refused by the caller's own permissions.
	 */
	private void grabWindow() {
		final Toolkit tk = Toolkit.getDefaultToolkit();
		AccessController.doPrivileged((PrivilegedAction<Object>) () -> {
			tk.addAWTEventListener(PopupManager.this,
					AWTEvent.MOUSE_EVENT_MASK | AWTEvent.WINDOW_EVENT_MASK);
			return null;
		});

	}

	public static void cancel() {
		sSharedInstance.ungrabWindow();
	}

	private void ungrabWindow() {
		Toolkit.getDefaultToolkit().removeAWTEventListener(this);
	}

	@Override
	public void eventDispatched(AWTEvent e) {
		// While an editor is registered and a modal dialog is open, all events are ignored, so the
		// dialog does not close the editor.
		synchronized (this) {
			if (mInlineEditor != null) {
				if (InlineEditorManager.inModalDialog()) {
					return;
				}
			}
		}

		switch (e.getID()) {
		case WindowEvent.WINDOW_CLOSING:
		case WindowEvent.WINDOW_CLOSED:
		case WindowEvent.WINDOW_DEACTIVATED:
		case WindowEvent.WINDOW_LOST_FOCUS:
			// Focus moving to or coming from a JDialog keeps the editor open.
			if (!(e.getSource() instanceof JDialog || ((WindowEvent) e).getOppositeWindow() instanceof JDialog)) {
				cancelPopupMenu();
			}
			break;
		case MouseEvent.MOUSE_PRESSED: {
			Component component = (Component) e.getSource();
			if (isAllowed(component)) {
				return;
			}
			if (isInPopup(component) || component instanceof JMenu) {
				return;
			}
			cancelPopupMenu();
			break;
		}
		// On a JMenu, the release point is converted into the menu's popup coordinates. Releasing
		// over a popup child that is not allowed closes the editor.
		case MouseEvent.MOUSE_RELEASED: {
			Component component = (Component) e.getSource();
			if (component instanceof JMenu) {
				Point thisPoint = ((MouseEvent) e).getPoint();
				JMenu menu = (JMenu) component;
				JPopupMenu popup = menu.getPopupMenu();
				Point popupPoint = SwingUtilities.convertPoint(component, thisPoint, popup);
				if (popup.contains(popupPoint)) {
					Component child = popup.getComponentAt(popupPoint);
					if (!isAllowed(child)) {
						cancelPopupMenu();
					}
				}
			} else if (isInPopup(component) || isAllowed(component)) {
				return;
			} else {
				cancelPopupMenu();
			}
			break;
		}
		} // switch
	}

	/**
	 * Checks are made in order: the button itself, then its Action, then the component's class.
	 * Without a registered editor nothing is allowed, and a null component is refused.
	 */
	private boolean isAllowed(Component component) {
		synchronized (this) {
			if (mInlineEditor == null) {
				return false;
			}
			if (component instanceof AbstractButton) {
				AbstractButton b = (AbstractButton) component;
				if (mInlineEditor.isAllowed(b)) {
					return true;
				}

				// Check the button's action
				Action a = b.getAction();
				if (mInlineEditor.isAllowed(a)) {
					return true;
				}
			}

			// Check the component's class
			return component != null && mInlineEditor.isAllowed(component.getClass());
		}
	}

	private boolean isInPopup(Component component) {
		synchronized (this) {
			return mInlineEditor != null && mInlineEditor.isInEditor(component);
		}
	}

	/**
	 * The reference is cleared under the lock, but the listener is removed outside it.
	 */
	private void cancelPopupMenu() {
		synchronized (this) {
			if (mInlineEditor != null) {
				mInlineEditor.performHide(true);
			}
			mInlineEditor = null;
		}
		ungrabWindow();
	}

	@Override
	public void inlineEditorClosed() {
		ungrabWindow();
	}
}
