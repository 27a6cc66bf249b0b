/*
 * Exercises DecisionGraph directly, without the application: one entity class builds every entity,
 * and a helper sets each entity's confidence. Each test wires entities, junctors and edges, calls
 * operate to propagate confidence along the acyclic order, and reads the results. Changes made
 * into a CompoundEdit are then undone and redone. structure turns a graph into a text listing of
 * its vertices, parents, edge ends and back-edge marks. That listing is compared before and after
 * undo, and between a graph and its copy read back from XML.
 */
package com.lannetia.decisiongraph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lannetia.app.project.FLDate;
import com.lannetia.app.project.FLTimeInterval;
import com.lannetia.app.project.Resource;
import com.lannetia.app.project.Workweek;
import com.lannetia.logicgraph.entityclass.EntityClass;
import com.lannetia.logicgraph.operator.VertexOperator;
import com.lorrerel.FuzzyBoolean;
import com.lorrerel.graph.Edge;
import com.lorrerel.graph.GraphElement;
import com.lorrerel.graph.Vertex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.undo.CompoundEdit;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class DecisionGraphTest {
	/**
	 * JUnit builds a new test instance for every test method, so each test starts with an empty
	 * graph and a fresh class.
	 */
	private final DecisionGraph g = new DecisionGraph();
	private final EntityClass ec = new EntityClass("Fact", null, false);

	DecisionGraphTest() {
		// The undo check in confidenceFlowsAndChangesUndo expects 1.0 as the edge weight before
		// any change.
		ec.setEdgeWeight(1.0);
	}

	private Vertex entity(double confidence) {
		Vertex v = g.addEntity(ec, null);
		g.setConfidence(v, new FuzzyBoolean(confidence), null);
		return v;
	}

	private double conf(GraphElement e) {
		return FuzzyBoolean.doubleValue(g.getConfidence(e));
	}

	/** The vertices and edges with their ends, as text, in graph order. */
	private static String structure(DecisionGraph graph) {
		List<String> s = new ArrayList<>();
		for (Vertex v : graph.vertices())
			s.add(v.eid() + "/" + v.kind() + "<" + graph.parent(v));
		for (Edge e : graph.edges())
			s.add(e.eid() + ":" + graph.source(e).eid() + ">" + graph.target(e).eid() + (graph.isBackEdge(e) ? "b" : ""));
		return s.toString();
	}

	@Test
	void confidenceFlowsAndChangesUndo() {
		Vertex a = entity(0.8), b = entity(0.5), c = entity(0);
		Vertex j = g.addJunctor(null, null);
		Edge aj = g.connect(a, j, null, null);
		g.connect(b, j, null, null);
		g.connect(j, c, null, null);
		g.operate(null);
		// The junctor's default forward operator is fuzzy and, as the undo check below also
		// expects.
		assertEquals(0.5, conf(c), 1e-9); // fuzzy and of 0.8 and 0.5

		CompoundEdit ce = new CompoundEdit();
		g.setEdgeWeight(aj, 0.25, ce);
		g.operate(ce);
		// Weight 0.25 scales a's 0.8 to 0.2, and min(0.2, 0.5) = 0.2.
		assertEquals(0.2, conf(c), 1e-9);
		g.setForwardOperator(j, new VertexOperator.FuzzyOr(), ce);
		g.operate(ce);
		// Fuzzy or takes max(0.2, 0.5) = 0.5.
		assertEquals(0.5, conf(c), 1e-9);
		ce.end();

		ce.undo();
		assertEquals(0.5, conf(c), 1e-9);
		assertEquals(1.0, g.getEdgeWeight(aj));
		assertEquals(new VertexOperator.FuzzyAnd(), g.getForwardOperator(j));
		ce.redo();
		assertEquals(0.25, g.getEdgeWeight(aj));
		assertEquals(new VertexOperator.FuzzyOr(), g.getForwardOperator(j));
	}

	@Test
	void removalWithBridgesUndoesExactly() {
		Vertex a = entity(1), b = entity(1), c = entity(0);
		Vertex j = g.addJunctor(null, null);
		g.connect(a, j, null, null);
		g.connect(b, j, null, null);
		g.connect(j, c, null, null);
		g.addGroup(List.of(a, b), null);
		String before = structure(g);

		CompoundEdit ce = new CompoundEdit();
		Set<com.lorrerel.graph.EID> removed = new HashSet<>();
		// Passing true asks for bridging edges, so a and b each gain a direct edge to c in place
		// of the junctor.
		g.removeElements(List.of(j), true, removed, ce);
		ce.end();
		assertNull(g.vertexForEID(j.eid()));
		assertNotNull(g.edgeBetween(a, c));
		assertNotNull(g.edgeBetween(b, c));
		assertEquals(4, removed.size()); // the junctor and its three edges

		ce.undo();
		assertEquals(before, structure(g));
		ce.redo();
		// Redo followed by a second undo must again restore the same structure, group membership
		// included.
		ce.undo();
		assertEquals(before, structure(g));
	}

	@Test
	void backEdgesAreLeftOutOfOrderAndEvaluation() {
		Vertex a = entity(0.3), b = entity(0), c = entity(0);
		g.connect(a, b, null, null);
		g.connect(b, c, null, null);
		// c comes after a in the order, so the edge from c back to a is marked as a back edge.
		Edge loop = g.connect(c, a, null, null);
		assertTrue(g.isBackEdge(loop));
		assertEquals(List.of(a, b, c), g.orderedVertices());
		assertEquals(List.of(c, b, a), g.reverseOrderedVertices());
		assertEquals(0, g.internalAcyclicGraph().inDegree(a));
		g.setConfidence(c, new FuzzyBoolean(0.9), null);
		g.operate(null);
		assertEquals(0.3, conf(a), 1e-9);
		// a keeps its own 0.3 because the back edge is left out of evaluation, while c's set value
		// of 0.9 is replaced by b's 0.3.
		assertEquals(0.3, conf(c), 1e-9);
	}

	@Test
	void sourceConfidenceIsClamped() {
		Vertex a = entity(1.4), b = entity(0);
		Edge e = g.connect(a, b, null, null);
		g.operate(null);
		assertEquals(1.0, conf(b), 1e-9); // the edge reads the source clamped
		assertEquals(1.4, conf(a), 1e-9);
		g.removeElements(List.of(e), false, null, null);
		assertEquals(1.0, conf(a), 1e-9); // cleanup clamps a source
	}

	@Test
	void negativeWeightInverts() {
		Vertex a = entity(0.8), c = entity(0);
		Edge e = g.connect(a, c, null, null);
		g.setEdgeWeight(e, -1.0, null);
		g.operate(null);
		// A weight of -1 inverts the source: 1 - 0.8 = 0.2. With -0.5 the inverted 0.2 is then
		// scaled by 0.5, giving 0.1.
		assertEquals(0.2, conf(c), 1e-9);
		g.setEdgeWeight(e, -0.5, null);
		g.operate(null);
		assertEquals(0.1, conf(c), 1e-9);
	}

	@Test
	void saveAndLoadGiveTheSameGraph() throws Exception {
		Vertex a = entity(0.7), b = entity(0);
		Vertex j = g.addJunctor(new VertexOperator.Average(), null);
		g.connect(a, j, null, null);
		g.connect(j, b, null, null);
		g.connect(b, a, null, null);
		g.addGroup(List.of(a), null);
		g.setEffort(a, new FLTimeInterval(3600), null);
		g.setPreferStartDate(b, new FLDate(2026, 3, 2), null);
		g.setAttribute(b, "user.note", "text", null);
		// The transient: prefix keeps this attribute out of the saved XML, so the per-vertex
		// comparison below removes it before comparing.
		g.setAttribute(b, "transient:scratch", 1, null);
		g.setAttribute("title", "Plan", null);
		g.setEntityOperator(new VertexOperator.Product(), new CompoundEdit());
		g.setResource(new Resource(g.nextRID(), "Ann", null, 0.5, 1), null);
		g.setCalendar(new Workweek(g.nextCID(), "Short", 30, 6.0), null);
		g.operate(null);

		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element e = g.toElement(doc, true);
		doc.appendChild(e);
		DecisionGraph h = new DecisionGraph(e);

		assertEquals(structure(g), structure(h));
		for (Vertex v : g.vertices()) {
			Vertex w = h.vertexForEID(v.eid());
			Set<String> keys = new HashSet<>(g.attributes(v).keySet());
			keys.remove("transient:scratch");
			assertEquals(keys, h.attributes(w).keySet());
			for (String k : keys)
				assertEquals(g.getAttribute(v, k), h.getAttribute(w, k), k);
			assertEquals(g.getForwardOperator(v), h.getForwardOperator(w));
			if (g.isEntity(v))
				assertEquals(ec.getUUID(), h.getEntityClass(w).getUUID());
		}
		for (Edge x : g.edges())
			assertEquals(g.attributes(x), h.attributes(h.edgeForEID(x.eid())));
		assertEquals("Plan", h.getAttribute("title"));
		assertEquals(new VertexOperator.Product(), h.entityOperator());
		assertEquals("Ann", h.getResources().get(1).getName());
		assertEquals("Short", h.getCalendars().get(2).getName());
		// One resource and, from the lookup below, a calendar at id 2 have been issued, so the
		// counters read back as 2 and 3.
		assertEquals(2, h.nextRID());
		assertEquals(3, h.nextCID());
	}
}
