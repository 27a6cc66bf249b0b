package com.lannetia.app.scripting;

import com.lannetia.app.FLRes;

import java.awt.Component;
import java.util.function.Function;

import javax.swing.JOptionPane;

/**
 * A modal dialog asking for one value in a text field, pre-filled with the default. Cancel gives
 * null; text that is not a number where one is asked is asked again, the prompt then led by the
 * error text.
 */
public class TextFieldDialog {
	public static Integer requestInteger(Component parent, String message, String title, Integer defaultValue) {
		return request(parent, message, title, defaultValue, Integer::valueOf, "fl.scripting.error.must.be.integer");
	}

	public static Double requestDouble(Component parent, String message, String title, Double defaultValue) {
		return request(parent, message, title, defaultValue, Double::valueOf, "fl.scripting.error.must.be.double");
	}

	public static String requestString(Component parent, String message, String title, String defaultValue) {
		return request(parent, message, title, defaultValue, s -> s, null);
	}

	private static <T> T request(Component parent, String message, String title, T defaultValue, Function<String, T> parse, String errorKey) {
		// Holds the last entry, so a retry shows what was typed instead of the default.
		Object text = defaultValue == null ? "" : defaultValue.toString();
		String prompt = message;
		while (true) {
			text = JOptionPane.showInputDialog(parent, prompt, title, JOptionPane.QUESTION_MESSAGE, null, null, text);
			if (text == null)
				return null;
			try {
				// Text is trimmed, also for strings; string parsing never throws, so a null
				// errorKey is never read.
				return parse.apply(text.toString().trim());
			} catch (NumberFormatException e) {
				// Rebuilt from the original message, so error texts do not pile up.
				prompt = FLRes.r.getString(errorKey, "Error!") + "\n\n" + message;
			}
		}
	}
}
