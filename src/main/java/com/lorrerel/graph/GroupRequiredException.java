package com.lorrerel.graph;

/**
 * Thrown when a group operation is given a vertex that is not a group.
 */
public class GroupRequiredException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public GroupRequiredException(Vertex v) {
		// The message uses the vertex's toString, as in "Not a group: Vertex e3".
		super("Not a group: " + v);
	}
}
