package com.lannetia.logicgraph.operator;

/**
 * Combines the confidences arriving at a vertex (each in [0,1]) into the vertex's confidence.
 * Operators of the same kind are equal; the class name is what a document saves.
 */
public abstract class VertexOperator {
	/** The operators offered to users, in menu order. */
	public static final VertexOperator[] STANDARD = { new FuzzyAnd(), new FuzzyOr(), new Product(), new Average() };

	/** The name shown to users and scripts. */
	public abstract String getDisplayName();

	/** The result for one or more inputs. */
	public abstract double operate(double[] inputs);

	@Override
	public boolean equals(Object o) {
		// Exact class comparison, so all instances of one kind are interchangeable and a subclass
		// never equals its parent.
		return o != null && o.getClass() == getClass();
	}

	@Override
	public int hashCode() {
		return getClass().hashCode();
	}

	@Override
	public String toString() {
		return getDisplayName();
	}

	/** The least input. */
	public static class FuzzyAnd extends VertexOperator {
		@Override
		public String getDisplayName() {
			return "Fuzzy And";
		}

		@Override
		public double operate(double[] inputs) {
			// Starting at 1 gives 1 for an empty input and keeps the result at most 1.
			double r = 1;
			for (double d : inputs)
				r = Math.min(r, d);
			return r;
		}
	}

	/** The greatest input. */
	public static class FuzzyOr extends VertexOperator {
		@Override
		public String getDisplayName() {
			return "Fuzzy Or";
		}

		@Override
		public double operate(double[] inputs) {
			// Starting at 0 gives 0 for an empty input.
			double r = 0;
			for (double d : inputs)
				r = Math.max(r, d);
			return r;
		}
	}

	/** The product of the inputs. */
	public static class Product extends VertexOperator {
		@Override
		public String getDisplayName() {
			return "Product";
		}

		@Override
		public double operate(double[] inputs) {
			double r = 1;
			for (double d : inputs)
				r *= d;
			return r;
		}
	}

	/** The mean of the inputs. */
	public static class Average extends VertexOperator {
		@Override
		public String getDisplayName() {
			return "Average";
		}

		@Override
		public double operate(double[] inputs) {
			double r = 0;
			for (double d : inputs)
				r += d;
			// For example {0.2, 0.6} gives 0.4; an empty input gives NaN (0/0), hence the
			// one-or-more rule.
			return r / inputs.length;
		}
	}
}
