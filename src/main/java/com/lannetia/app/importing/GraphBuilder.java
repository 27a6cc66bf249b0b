/*
 * Gathers every change an import makes into one undo group, step, which callers must pass to each
 * graph edit they make themselves. The constructor scans the existing entities so new type IDs
 * continue their numbering; entity and group add vertices and set their title and annotation;
 * finish then closes the group and updates the document, so it must come last.
 */
package com.lannetia.app.importing;

import com.lannetia.app.FLDocument;
import com.lannetia.app.FLUndoSystem;
import com.lannetia.decisiongraph.DecisionGraph;
import com.lannetia.logicgraph.entityclass.EntityClass;
import com.lorrerel.graph.Vertex;

import java.util.Collection;

/** Adds imported elements to a document as one undoable step, with their titles and entity IDs. */
class GraphBuilder {
	/** The document's element attribute keys. */
	static final String TITLE = "title", NOTE = "annotation", TYPE_ID = "typeid";
	final FLDocument doc;
	final DecisionGraph graph;
	final FLUndoSystem.Group step;
	/**
	 * The next type ID to hand out; stays 1 when no entity has an Integer one.
	 */
	private int nextTypeID = 1;

	GraphBuilder(FLDocument doc, String stepName) {
		this.doc = doc;
		graph = doc.graph();
		step = new FLUndoSystem.Group(stepName);
		// Existing IDs 3 and 7 make the first new entity 8.
		for (Vertex v : graph.entities())
			if (graph.getAttribute(v, TYPE_ID) instanceof Integer id)
				nextTypeID = Math.max(nextTypeID, id + 1);
	}

	Vertex entity(String title, EntityClass ec, String note) {
		// Without a class the entity takes the document's default class.
		Vertex v = graph.addEntity(ec != null ? ec : doc.getDefaultEntityClass(), step);
		graph.setAttribute(v, TYPE_ID, nextTypeID++, step);
		describe(v, title, note);
		return v;
	}

	Vertex group(String title, Collection<Vertex> members, String note) {
		Vertex g = graph.addGroup(members, step);
		describe(g, title, note);
		return g;
	}

	private void describe(Vertex v, String title, String note) {
		graph.setAttribute(v, TITLE, title, step);
		// A null or empty note leaves the annotation unset.
		if (note != null && !note.isEmpty())
			graph.setAttribute(v, NOTE, note, step);
	}

	/** Records the step and brings the document up to date. */
	void finish() {
		// The group is ended before the emptiness check, and only a non-empty group is registered
		// for undo.
		step.end();
		if (!step.isEmpty())
			doc.getUndoSystem().addEdit(step);
		graph.operate(null);
		doc.setNeedsLayout(false, null);
		doc.setModified(true);
	}
}
