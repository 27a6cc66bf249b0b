package com.lorrerel.graph;

/**
 * A directed edge from its source to its target vertex.
 */
public final class Edge extends GraphElement {
	/**
	 * Not final, so code in this package can reattach the edge to other vertices.
	 */
	Vertex mSource;
	Vertex mTarget;

	Edge(EID eid, Vertex source, Vertex target) {
		super(eid);
		mSource = source;
		mTarget = target;
	}
}
