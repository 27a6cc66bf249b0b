package com.lannetia.app.scripting.user;

import com.lannetia.app.scripting.graph.GraphElem;

/** A callback run on each element by Document.operate; scripts subclass it in Python. */
public class GraphOperator {
	/**
	 * Does nothing; subclasses act on each element here.
	 */
	public void operate(GraphElem elem) {
	}
}
