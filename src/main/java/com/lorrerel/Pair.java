/*
 * Holds two values in public final fields; equals and hashCode are not overridden, so they compare
 * by identity.
 */
package com.lorrerel;

/** Immutable 2-tuple. */
public class Pair<A, B> {
	public final A a;
	public final B b;

	public Pair(A a, B b) {
		this.a = a;
		this.b = b;
	}
}
