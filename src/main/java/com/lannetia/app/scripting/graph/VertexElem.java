/*
 * Shared base for vertex handles; it adds nothing to GraphElem beyond narrowing the type.
 */
package com.lannetia.app.scripting.graph;

import com.lannetia.app.FLDocument;
import com.lorrerel.graph.EID;

/** An entity, junctor or group. */
public abstract class VertexElem extends GraphElem {
	protected VertexElem(FLDocument document, EID eid) {
		super(document, eid);
	}
}
