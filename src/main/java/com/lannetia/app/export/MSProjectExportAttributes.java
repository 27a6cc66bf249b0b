package com.lannetia.app.export;

import java.util.HashMap;

/**
 * Project XML/MPX export options; "MSProjectRoundTrip" names the custom-field range that carries the
 * element IDs for a round trip (absent: none).
 */
public class MSProjectExportAttributes extends HashMap<String, Object> {
	private static final long serialVersionUID = 1L;

	/** Low: the element ID goes in Text1; high: in Text10, the last text field MPX has too. */
	public enum RoundtripOptions {
		/**
		 * The number is passed to Task.setText as the text field index.
		 */
		LowCustomFields(1), HighCustomFields(10);

		/** The number of the task and resource text field that holds the element ID. */
		public final int textField;

		RoundtripOptions(int textField) {
			this.textField = textField;
		}
	}

	/** The round-trip option, or null. */
	public RoundtripOptions roundtrip() {
		// Throws ClassCastException if the key holds anything but a RoundtripOptions.
		return (RoundtripOptions) get("MSProjectRoundTrip");
	}
}
