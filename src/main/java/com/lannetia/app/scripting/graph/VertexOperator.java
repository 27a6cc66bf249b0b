/*
 * Wraps a logic-graph vertex operator so that scripts see its display name and can hand the
 * wrapper back.
 */
package com.lannetia.app.scripting.graph;

/** A vertex operator as scripts see it. */
public class VertexOperator {
	private final com.lannetia.logicgraph.operator.VertexOperator mOperator;

	public VertexOperator(com.lannetia.logicgraph.operator.VertexOperator op) {
		mOperator = op;
	}

	/**
	 * Returns the wrapped operator object itself.
	 */
	public com.lannetia.logicgraph.operator.VertexOperator getOperator_() {
		return mOperator;
	}

	public String getName() {
		return mOperator.getDisplayName();
	}

	@Override
	public String toString() {
		return getName();
	}
}
