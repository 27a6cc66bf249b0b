package com.lorrerel;

/**
 * Handle that undoes a temporary change, such as a clip set on a graphics context.
 */
public interface Disposer {
	void dispose();

	/** Null-safe {@link #dispose()}. */
	static void dispose(Disposer disposer) {
		// Lets callers dispose a handle that may never have been set.
		if (disposer != null) {
			disposer.dispose();
		}
	}
}
