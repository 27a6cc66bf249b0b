package com.lannetia.app.scripting.user;

import com.lannetia.app.scripting.graph.GraphElem;

/** A predicate on elements; scripts subclass it in Python. This one keeps every element. */
public class GraphElemFilter {
	/**
	 * Subclasses return false for elements to leave out.
	 */
	public boolean filter(GraphElem elem) {
		return true;
	}
}
