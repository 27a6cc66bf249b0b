/*
 * A script's handle on one edge: just its document and EID.
 */
package com.lannetia.app.scripting.graph;

import com.lannetia.app.FLDocument;
import com.lorrerel.graph.EID;

public class Edge extends GraphElem {
	public Edge(FLDocument document, EID eid) {
		super(document, eid);
	}
}
