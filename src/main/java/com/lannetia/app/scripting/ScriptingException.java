package com.lannetia.app.scripting;

/** The error reported to scripts; its message is shown to the user. */
public class ScriptingException extends Exception {
	/**
	 * Carries only a message; no cause is kept.
	 */
	public ScriptingException(String message) {
		super(message);
	}
}
