/*
 * A script's handle on one junctor: just its document and EID.
 */
package com.lannetia.app.scripting.graph;

import com.lannetia.app.FLDocument;
import com.lorrerel.graph.EID;

public class Junctor extends VertexElem {
	public Junctor(FLDocument document, EID eid) {
		super(document, eid);
	}
}
