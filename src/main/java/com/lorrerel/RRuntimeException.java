package com.lorrerel;

/** Unchecked wrapper for a checked exception. */
public class RRuntimeException extends RuntimeException {
	public RRuntimeException(Exception cause) {
		// The checked exception stays reachable through getCause().
		super(cause);
	}
}
