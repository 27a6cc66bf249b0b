package com.lorrerel.graph;

import java.util.ArrayList;

/**
 * A vertex. Its kind is set by the graph that made it; {@link AbstractGraph#GROUP} marks a group,
 * which may contain other vertices.
 */
public final class Vertex extends GraphElement {
	/**
	 * Fixed at creation; compare it with AbstractGraph.GROUP to tell a group.
	 */
	private final int mKind;
	Vertex mParent;
	final ArrayList<Vertex> mChildren = new ArrayList<>();

	Vertex(EID eid, int kind) {
		super(eid);
		mKind = kind;
	}

	public int kind() {
		return mKind;
	}
}
