package com.lorrerel.app;

import com.lorrerel.app.platform.ApplicationPlatform;
import com.lorrerel.ui.Platform;

import java.lang.reflect.Field;

import javax.swing.JPanel;

/** A bare application for the framework tests: plain documents, controllers and windows. */
public class TestApp extends AbstractApplication {
	/**
	 * Read on every open, so a test can switch it before making documents.
	 */
	public TabbedDocumentOption option = TabbedDocumentOption.WINDOW;

	/**
	 * A fresh application, with the platform of this system installed if none is. The one-shot
	 * install flag is left as found, so a later start of the real program can still install.
	 */
	public static TestApp start() {
		// A platform set by an earlier test is kept as it is.
		if (Platform.getPlatform() == null) {
			ApplicationPlatform.install();
			setPlatformInstalled(false);
		}
		return new TestApp();
	}

	/**
	 * Writes the private static flag by reflection and returns its old value so callers can put it
	 * back. A renamed field fails here with IllegalStateException.
	 */
	public static boolean setPlatformInstalled(boolean installed) {
		try {
			Field f = ApplicationPlatform.class.getDeclaredField("installed");
			f.setAccessible(true);
			boolean old = f.getBoolean(null);
			f.setBoolean(null, installed);
			return old;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	protected RDocument createDocument() {
		return new RDocument();
	}

	@Override
	protected DocumentController createDocumentController(RDocument doc) {
		return new DocumentController(doc);
	}

	@Override
	protected DocumentWindow<?, ?, ?, ?> createDocumentWindow() {
		// An empty panel is enough, since the tests look only at titles, tabs and documents.
		return new DocumentWindow<TestApp, RDocument, DocumentController, JPanel>() {
			@Override
			protected JPanel createContent(RDocument doc) {
				return new JPanel();
			}
		};
	}

	@Override
	public TabbedDocumentOption getOpenDocumentOption() {
		return option;
	}
}
