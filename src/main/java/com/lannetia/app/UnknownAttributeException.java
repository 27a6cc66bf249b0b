package com.lannetia.app;

/**
 * A script named a built-in attribute that does not exist; the message is the name.
 */
public class UnknownAttributeException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * The attribute name becomes the message, which is what callers read back.
	 */
	public UnknownAttributeException(String attributeName) {
		super(attributeName);
	}
}
