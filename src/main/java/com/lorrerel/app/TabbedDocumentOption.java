package com.lorrerel.app;

/** Whether a document opens in a new window, in a tab of the top window, or after asking. */
public enum TabbedDocumentOption {
	/**
	 * WINDOW is what AbstractApplication.getOpenDocumentOption returns unless a subclass overrides
	 * it.
	 */
	WINDOW, TAB, ASK
}
