/*
 * Null-safe equality helpers; both defer to Objects.equals, so two nulls count as the same.
 */
package com.lorrerel;

import java.util.Objects;

public final class ObjectUtils {
	private ObjectUtils() {
	}

	/** Null-safe equality. */
	public static boolean same(Object a, Object b) {
		return Objects.equals(a, b);
	}

	public static boolean different(Object a, Object b) {
		return !Objects.equals(a, b);
	}
}
