/*
 * A script's handle on one group: just its document and EID.
 */
package com.lannetia.app.scripting.graph;

import com.lannetia.app.FLDocument;
import com.lorrerel.graph.EID;

public class Group extends VertexElem {
	public Group(FLDocument document, EID eid) {
		super(document, eid);
	}
}
