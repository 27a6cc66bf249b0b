package com.lannetia.logicgraph.operator;

/**
 * Carries a source confidence along a weighted edge: the confidence, clamped to [0,1], is scaled
 * by the weight's magnitude, and a negative weight inverts it first (c becomes 1 - c).
 */
public class EdgeOperator {
	public double operate(double confidence, double weight) {
		double c = Math.max(0, Math.min(1, confidence));
		// Example: confidence 0.8 with weight -0.5 gives 0.5 × 0.2 = 0.1. A weight of 0 always
		// gives 0.
		return Math.abs(weight) * (weight < 0 ? 1 - c : c);
	}

	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass();
	}

	@Override
	public int hashCode() {
		return getClass().hashCode();
	}
}
