package com.lannetia.logicgraph.operator;

/**
 * One graph's operator set: the entity operator all entities share, the default operator of new
 * junctors, and the edge operators. Operators serve both directions, so the reverse edge operator
 * is the forward one and the lookups' reverse flag changes nothing.
 */
public class OperatorFamily {
	private final VertexOperator[] mOperators;
	private VertexOperator mEntityOperator;
	private VertexOperator mJunctorOperator;
	private final EdgeOperator mEdgeOperator = new EdgeOperator();

	/** The standard operators, with fuzzy or for entities and fuzzy and for junctors. */
	public OperatorFamily() {
		// Holds the shared STANDARD array itself; operators() hands out clones so callers cannot
		// reorder it.
		mOperators = VertexOperator.STANDARD;
		// STANDARD's menu order puts FuzzyOr at 1 and FuzzyAnd at 0, so reordering STANDARD
		// changes these defaults.
		mEntityOperator = mOperators[1];
		mJunctorOperator = mOperators[0];
	}

	public VertexOperator[] operators() {
		return mOperators.clone();
	}

	public VertexOperator forwardEntityOperator() {
		return mEntityOperator;
	}

	public void setForwardEntityOperator(VertexOperator op) {
		mEntityOperator = op;
	}

	public VertexOperator forwardJunctorOperator() {
		return mJunctorOperator;
	}

	public void setForwardJunctorOperator(VertexOperator op) {
		mJunctorOperator = op;
	}

	public EdgeOperator forwardEdgeOperator() {
		return mEdgeOperator;
	}

	public EdgeOperator reverseEdgeOperator() {
		return mEdgeOperator;
	}

	/** This family's operator of that class, or the entity operator for an unknown name. */
	public VertexOperator entityOperatorForClassName(String className, boolean reverse) {
		VertexOperator op = operatorForClassName(className);
		return op != null ? op : mEntityOperator;
	}

	/** This family's operator of that class, or the default junctor operator for an unknown name. */
	public VertexOperator junctorOperatorForClassName(String className, boolean reverse) {
		VertexOperator op = operatorForClassName(className);
		return op != null ? op : mJunctorOperator;
	}

	private VertexOperator operatorForClassName(String className) {
		// Only an exact runtime class name matches, as a saved document stores it; a null or
		// unknown name falls back to the caller's default.
		for (VertexOperator op : mOperators)
			if (op.getClass().getName().equals(className))
				return op;
		return null;
	}
}
