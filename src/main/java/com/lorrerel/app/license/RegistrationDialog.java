package com.lorrerel.app.license;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/** Holder of the text limits used by the licence forms. */
public final class RegistrationDialog {
	private RegistrationDialog() {
	}

	/** A text document that rejects input beyond maxLength; for keys it upper-cases the input. */
	public static class JTextFieldLimit extends PlainDocument {
		private final int mMaxLength;
		private final boolean mUpperCase;

		public JTextFieldLimit(int maxLength, boolean upperCase) {
			mMaxLength = maxLength;
			mUpperCase = upperCase;
		}

		@Override
		public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException {
			// A null or overlong insertion is dropped whole, not truncated. Example: with limit 5
			// and length 3, pasting 4 characters inserts nothing.
			if (str != null && getLength() + str.length() <= mMaxLength) {
				super.insertString(offset, mUpperCase ? str.toUpperCase() : str, attr);
			}
		}
	}
}
