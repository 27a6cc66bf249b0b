/*
 * Checks that registration stays refused. One test drives RegistrationManager directly against a
 * scratch preferences node; the other clicks through LicenseSelectDialog on the event thread. In
 * both, the owner and key are rejected and the application stays unregistered; the first test also
 * has a login and a session check refused. The find helper walks the Swing component tree so that
 * controls can be located by class and by visible text taken from AppRes.
 */
package com.lorrerel.app.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lorrerel.app.AbstractApplication;
import com.lorrerel.app.AppRes;
import com.lorrerel.app.TestApp;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The licence check stays in force. */
class LicenseTest {
	@Test
	void serverRefusesEveryLoginCodeAndKey() throws Exception {
		// A separate node under the user root keeps the stored owner and key away from the real
		// registration settings.
		Preferences prefs = Preferences.userRoot().node("LannetiaTest").node("registration");
		prefs.put("owner", "Someone");
		prefs.put("key", "ANYKEY");
		RegistrationManager m = new RegistrationManager("Lannetia", prefs);
		try {
			// A stored owner and key alone do not make the manager registered.
			assertFalse(m.isRegistered());
			String key = m.getRegistrationModule().subscriptionPublicKey();
			RegistrationManager.RegistrationException e = assertThrows(RegistrationManager.RegistrationException.class,
					() -> m.login("a@b.c", "pw".toCharArray(), key));
			assertFalse(e.getMessage().isEmpty());
			// validateSession answers with a numeric code, and 2 is the code expected for this
			// refused session.
			assertEquals(2, m.validateSession("1234", key));
			assertEquals(RegistrationValidity.invalid, m.setRegistration("Someone", "ANYKEY"));
			assertFalse(m.isRegistered());
		} finally {
			// Removes the test's parent node and everything under it, even when an assertion
			// fails.
			prefs.parent().removeNode();
		}
	}

	@Test
	void enteringAKeyInTheDialogShowsInvalidAndStaysUnregistered() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			AbstractApplication app = TestApp.start();
			LicenseSelectDialog d = new LicenseSelectDialog(null, false, app.getRegistrationManager(), false);
			try {
				JLabel have = find(d, JLabel.class, AppRes.r.get("app.have.license"));
				// One click event is delivered straight to the label's listeners, because the
				// control is a JLabel and has no doClick.
				MouseEvent click = new MouseEvent(have, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false);
				for (MouseListener l : have.getMouseListeners()) {
					l.mouseClicked(click);
				}
				// The first text field and the first password field in depth-first order are taken
				// to be the owner and key inputs.
				find(d, JTextField.class, null).setText("Someone");
				find(d, JPasswordField.class, null).setText("abcd-efgh");
				find(d, AbstractButton.class, AppRes.r.get("app.register")).doClick();
				// find throws AssertionError when no label carries the invalid-registration text,
				// so this line itself is the check.
				find(d, JLabel.class, AppRes.r.get("app.registration.is.invalid"));
				// After the refused key the application reports status 1.
				assertEquals(1, app.registrationStatus());
			} finally {
				d.dispose();
			}
		});
	}

	/** The first component of that class (and text, unless null), depth first. */
	private static <T extends Component> T find(Component c, Class<T> cls, String text) {
		// A component matches when it has the class and, if text is given, equal text. Only labels
		// and buttons supply text; any other component compares against null, so it never matches
		// a non-null text.
		if (cls.isInstance(c) && (text == null || text.equals(c instanceof JLabel ? ((JLabel) c).getText()
				: c instanceof AbstractButton ? ((AbstractButton) c).getText() : null))) {
			return cls.cast(c);
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				T t = find(child, cls, text);
				if (t != null) {
					return t;
				}
			}
		}
		// When a search that was given text finds nothing inside a whole window, it fails at once
		// instead of returning null; without text, null goes back to the caller.
		if (c instanceof java.awt.Window && text != null) {
			throw new AssertionError("no " + cls.getSimpleName() + " \"" + text + "\"");
		}
		return null;
	}
}
