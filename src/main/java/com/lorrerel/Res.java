package com.lorrerel;

import com.lorrerel.ui.SVGIcon;

import java.net.URL;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.Icon;

/**
 * A resource bundle with its icons. The bundle is the .properties file named after the subclass;
 * icon files sit in the "images" folder beside it.
 */
public class Res {
	/** Width in pixels of icons loaded by {@link #getIcon(String)}. */
	public static final float ICON_SIZE = 14f;

	private final ResourceBundle mBundle;

	protected Res() {
		// Looks up the bundle by the runtime subclass name, so each subclass needs its own
		// properties file; a missing one throws MissingResourceException.
		mBundle = ResourceBundle.getBundle(getClass().getName());
	}

	public ResourceBundle getBundle() {
		return mBundle;
	}

	/** The text for key; the key itself when the bundle lacks it. */
	public String get(String key) {
		return getString(key, key);
	}

	public String getString(String key, String fallback) {
		try {
			return mBundle.getString(key);
		} catch (MissingResourceException e) {
			return fallback;
		}
	}

	public Icon getIcon(String fileName) {
		return getSVGIcon(fileName, ICON_SIZE);
	}

	/** The SVG icon at that width, its height following the file's viewBox. */
	public Icon getSVGIcon(String fileName, float size) {
		return getSVGIcon(fileName, size, null);
	}

	public Icon getSVGIcon(String fileName, Float width, Float height) {
		// Relative to the subclass's package, since Class.getResource resolves names without a
		// leading slash that way.
		URL url = getClass().getResource("images/" + fileName);
		if (url == null) {
			throw new MissingResourceException("No icon " + fileName, getClass().getName(), fileName);
		}
		try {
			return new SVGIcon(url.toString(), width, height, false);
		} catch (Exception e) {
			// Wraps any load failure unchecked, so icon lookups need no throws clause.
			throw new RRuntimeException(e);
		}
	}
}
