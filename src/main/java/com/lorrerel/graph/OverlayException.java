package com.lorrerel.graph;

/**
 * Thrown when a temporary overlay change (begun, changed, rolled back or committed) is used out of
 * order.
 */
public class OverlayException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so overlay methods can throw it without declaring it.
	 */
	public OverlayException(String message) {
		super(message);
	}
}
