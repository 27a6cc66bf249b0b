package com.lannetia.app;

import com.lorrerel.app.AbstractApplication;
import com.lorrerel.app.platform.ApplicationPlatform;
import com.lorrerel.ui.Platform;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/** The running application for tests, and helpers to drive modal dialogs from another thread. */
final class AppFixture {
	static FLApplication app() {
		// The application is created only when the current one is not an FLApplication, so every
		// test shares it. A platform is installed first only when none exists.
		if (!(AbstractApplication.app() instanceof FLApplication)) {
			if (Platform.getPlatform() == null)
				ApplicationPlatform.install();
			new FLApplication();
		}
		return FLApplication.myApp();
	}

	/** A document with entities A -> B and its controller. */
	static FLDocument diagram() {
		app();
		FLDocument doc = new FLDocument();
		new FLDocumentController(doc);
		doc.addEntity(false, true);
		doc.addEntity(true, true);
		return doc;
	}

	/** Waits up to 60 s for a showing window of that type. */
	static <T extends Window> T await(Class<T> type) throws InterruptedException {
		// 1200 tries 50 ms apart come to 60 s.
		for (int i = 0; i < 1200; i++) {
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing())
					return type.cast(w);
			Thread.sleep(50);
		}
		throw new AssertionError("no " + type.getSimpleName() + " shown");
	}

	/**
	 * Depth first in component order, so the first match wins. Returns null when nothing matches.
	 */
	static <T extends Component> T find(Container c, Class<T> type, Predicate<T> test) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && test.test(type.cast(child)))
				return type.cast(child);
			if (child instanceof Container) {
				T t = find((Container) child, type, test);
				if (t != null)
					return t;
			}
		}
		return null;
	}

	/** Clicks the button with that text on the event thread. */
	static void click(Container c, String text) throws Exception {
		AbstractButton b = find(c, AbstractButton.class, x -> text.equals(x.getText()));
		if (b == null)
			throw new AssertionError("no button " + text);
		// invokeAndWait returns only once the click has been handled. Swing refuses it when called
		// from the event thread itself.
		SwingUtilities.invokeAndWait(b::doClick);
	}
}
