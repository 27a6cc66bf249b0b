package com.lorrerel.graph;

import java.util.HashMap;

/**
 * A vertex or edge of an {@link AbstractGraph}. Its attributes live on the element, so views of
 * the graph share them.
 */
public abstract class GraphElement {
	private final EID mEID;
	/**
	 * Read and written directly by this package, so every view sees the same values.
	 */
	final HashMap<String, Object> mAttributes = new HashMap<>();

	GraphElement(EID eid) {
		mEID = eid;
	}

	public EID eid() {
		return mEID;
	}

	@Override
	public String toString() {
		// Prints the subclass name and key, as in "Vertex e7".
		return getClass().getSimpleName() + " " + mEID;
	}
}
