package com.lannetia.app.export;

import java.util.HashMap;
import java.util.prefs.Preferences;

/**
 * Image export options by key: "Width", "Height", "Resolution" (Integer); "ExportDrawSelection",
 * "ExportIncludeHeaderFooter", "ExportSaveInk", "EmbedFonts" (Boolean).
 */
public class ImageExportAttributes extends HashMap<String, Object> {
	public static final String[] INT_KEYS = { "Width", "Height", "Resolution" };
	public static final String[] FLAG_KEYS = { "ExportDrawSelection", "ExportIncludeHeaderFooter", "ExportSaveInk", "EmbedFonts" };
	/**
	 * Preference keys are this prefix plus the key, e.g. "image.export.Width".
	 */
	private static final String PREFIX = "image.export.";

	/** Stores the keys present in attrs in the preferences node. */
	public static void saveToPreferences(Preferences prefs, ImageExportAttributes attrs) {
		// Keys that are absent or of another type leave the stored value as it was.
		for (String k : INT_KEYS)
			if (attrs.get(k) instanceof Integer)
				prefs.putInt(PREFIX + k, (Integer) attrs.get(k));
		for (String k : FLAG_KEYS)
			if (attrs.get(k) instanceof Boolean)
				prefs.putBoolean(PREFIX + k, (Boolean) attrs.get(k));
	}

	/** The attributes stored by saveToPreferences; keys never stored are absent. */
	public static ImageExportAttributes loadFromPreferences(Preferences prefs) {
		ImageExportAttributes a = new ImageExportAttributes();
		for (String k : INT_KEYS) {
			int v = prefs.getInt(PREFIX + k, -1);
			// A missing or non-positive stored number leaves the key absent.
			if (v > 0)
				a.put(k, v);
		}
		for (String k : FLAG_KEYS)
			if (prefs.get(PREFIX + k, null) != null)
				a.put(k, prefs.getBoolean(PREFIX + k, false));
		return a;
	}
}
