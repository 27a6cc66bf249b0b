package com.lorrerel;

/**
 * A truth value in [0,1]: 0 is false, 1 is true, anything between is partial confidence.
 */
public final class FuzzyBoolean {
	public static final FuzzyBoolean FALSE = new FuzzyBoolean(0);
	public static final FuzzyBoolean TRUE = new FuzzyBoolean(1);

	private final double mValue;

	/**
	 * Stores the value as given, unclamped; getInstance clamps.
	 */
	public FuzzyBoolean(double value) {
		mValue = value;
	}

	public double doubleValue() {
		return mValue;
	}

	/**
	 * The value of a FuzzyBoolean, Number, Boolean or numeric String; null and anything else give 0.
	 */
	public static double doubleValue(Object value) {
		if (value instanceof FuzzyBoolean) {
			return ((FuzzyBoolean) value).mValue;
		}
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		if (value instanceof Boolean) {
			return ((Boolean) value) ? 1 : 0;
		}
		if (value instanceof String) {
			String s = ((String) value).trim();
			// Only "true" maps to 1; "false" fails to parse and gives 0.
			if (s.equalsIgnoreCase("true")) {
				return 1;
			}
			try {
				return Double.parseDouble(s);
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		return 0;
	}

	/** Converts any value that {@link #doubleValue(Object)} accepts, clamped to [0,1]. */
	public static FuzzyBoolean getInstance(Object value) {
		if (value instanceof FuzzyBoolean) {
			// Returned as is, without clamping.
			return (FuzzyBoolean) value;
		}
		return new FuzzyBoolean(MathUtils.clamp(doubleValue(value), 0, 1));
	}

	@Override
	public boolean equals(Object o) {
		// Exact double comparison, so nearly equal values are different keys.
		return o instanceof FuzzyBoolean && ((FuzzyBoolean) o).mValue == mValue;
	}

	@Override
	public int hashCode() {
		return Double.hashCode(mValue);
	}

	@Override
	public String toString() {
		return Double.toString(mValue);
	}
}
