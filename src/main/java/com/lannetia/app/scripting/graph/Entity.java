/*
 * A script's handle on an entity that reads its scheduled dates and whether it has incoming or
 * outgoing edges from its document, found by EID.
 */
package com.lannetia.app.scripting.graph;

import com.lannetia.app.FLDocument;
import com.lannetia.app.project.FLDate;
import com.lannetia.app.scripting.user.Date;
import com.lorrerel.graph.AbstractGraph;
import com.lorrerel.graph.EID;

public class Entity extends VertexElem {
	public Entity(FLDocument document, EID eid) {
		super(document, eid);
	}

	/** The scheduled start, or None before scheduling. */
	public Date getStartDate() {
		return date(document().getStartDate(getEIDObj()));
	}

	public Date getFinishDate() {
		return date(document().getEndDate(getEIDObj()));
	}

	/**
	 * Wraps a date in the script Date type; any value that is not an FLDate, null included,
	 * becomes None.
	 */
	private static Date date(Object d) {
		return d instanceof FLDate ? new Date((FLDate)d) : null;
	}

	public boolean getHasInEdges() {
		// Looks up the vertex again on every call, so the answer follows the current graph.
		AbstractGraph g = document().graph();
		return g.inDegree(g.vertexForEID(getEIDObj())) > 0;
	}

	public boolean getHasOutEdges() {
		AbstractGraph g = document().graph();
		return g.outDegree(g.vertexForEID(getEIDObj())) > 0;
	}
}
