package com.lannetia.display;

/**
 * A shape of the diagram that shows one element of the document.
 */
public interface GraphShape {
	/** Pulls every displayed value from the document for this shape's key; true when anything changed. */
	boolean syncToAttributes();
}
