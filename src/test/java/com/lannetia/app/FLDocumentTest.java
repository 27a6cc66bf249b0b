/*
 * Exercises FLDocument's editing commands without a window: adding, inserting and connecting
 * entities, grouping and deleting, widening the selection, collapsing and hoisting, copy and
 * paste, the collection setters, and undo. Helpers add titled entities and find edges by their
 * endpoints. snapshot renders every graph element with its endpoints or group, operator, class and
 * saved attributes as text, so a single string comparison shows that undo and redo restore exactly
 * the earlier state.
 */
package com.lannetia.app;

import static org.junit.jupiter.api.Assertions.*;

import com.lannetia.app.project.FLDate;
import com.lannetia.app.project.ScheduleBasis;
import com.lannetia.logicgraph.entityclass.EntityClass;
import com.lannetia.logicgraph.operator.VertexOperator;
import com.lorrerel.FuzzyBoolean;
import com.lorrerel.graph.Edge;
import com.lorrerel.graph.EID;
import com.lorrerel.graph.GraphElement;
import com.lorrerel.graph.Vertex;
import com.lorrerel.graphics.ColorRGB;
import com.lorrerel.shape.AbstractLineShape;
import com.lorrerel.symbol.Symbol;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** The editing jobs of the document window, driven through FLDocument as the window drives it. */
class FLDocumentTest {
	/**
	 * JUnit Jupiter makes a new test instance per test method by default, so each test starts from
	 * an empty document.
	 */
	final FLDocument doc = new FLDocument();

	/** Adds an unattached entity with that title. */
	static EID add(FLDocument d, String title) {
		// Clearing first makes addEntity add an unattached entity; with a selection it would link
		// the new entity to it, as the first test shows.
		d.clearSelection();
		d.addEntity(true, true);
		EID e = only(d);
		d.setTitleForElement(e, title);
		return e;
	}

	static EID only(FLDocument d) {
		// Fails unless exactly one element is selected, so every command that should leave one new
		// element selected is checked wherever only is called.
		assertEquals(1, d.selection().size());
		return d.selection().iterator().next();
	}

	static Set<EID> set(EID... eids) {
		return new HashSet<EID>(Arrays.asList(eids));
	}

	static Edge edge(FLDocument d, EID a, EID b) {
		// Direction matters: only an edge from a to b matches, and null means there is none.
		for (Edge e : d.graph().edges())
			if (d.graph().source(e).eid().equals(a) && d.graph().target(e).eid().equals(b))
				return e;
		return null;
	}

	/** Everything saved about the graph, for comparing before and after undo. */
	static String snapshot(FLDocument d) {
		StringBuilder sb = new StringBuilder();
		for (GraphElement e : d.graph().elements()) {
			// An edge line holds its endpoint keys and back-edge flag; a vertex line holds its
			// group, forward operator and, for entities, the class name.
			sb.append(e.eid()).append(e instanceof Edge ? " " + d.graph().source((Edge) e).eid() + ">" + d.graph().target((Edge) e).eid() + d.graph().isBackEdge((Edge) e)
					: " in " + d.groupForKey(e.eid()) + " " + d.graph().getForwardOperator((Vertex) e) + (d.isEntity(e.eid()) ? d.getEntityClass(e.eid()).getName() : ""));
			// Copying into a TreeMap sorts attributes by key so equal states give equal strings;
			// keys starting with transient: are left out of the comparison.
			for (Map.Entry<String, ?> a : new TreeMap<String, Object>(d.graph().attributes(e)).entrySet())
				if (!a.getKey().startsWith("transient:"))
					sb.append(' ').append(a);
			sb.append('\n');
		}
		return sb.toString();
	}

	/** A -> B -> C and D -> B. */
	EID[] chain() {
		EID a = add(doc, "A"), b = add(doc, "B"), c = add(doc, "C"), d = add(doc, "D");
		// connect returns true only when it made an edge, so the chain is asserted to be built
		// completely.
		assertTrue(doc.connect(a, b) && doc.connect(b, c) && doc.connect(d, b));
		return new EID[] { a, b, c, d };
	}

	@Test
	void addEntityAsSuccessorOrPredecessorOfSelectionAndUndo() {
		EID a = add(doc, "A");
		// With A selected, addEntity(true, ...) adds a successor and addEntity(false, ...) a
		// predecessor; the new entity becomes the only selection, and undo removes it and gives
		// back the old selection.
		doc.addEntity(true, true);
		EID b = only(doc);
		assertNotNull(edge(doc, a, b));
		doc.setSelection(a);
		doc.addEntity(false, true);
		EID p = only(doc);
		assertNotNull(edge(doc, p, a));
		doc.getUndoSystem().undo();
		assertNull(doc.elementForKey(p));
		assertEquals(set(a), doc.selection());
		doc.getUndoSystem().redo();
		assertNotNull(edge(doc, p, a));
	}

	@Test
	void insertEntityOnSelectedEdge() {
		EID a = add(doc, "A"), b = add(doc, "B");
		doc.connect(a, b);
		doc.setSelection(edge(doc, a, b).eid());
		// Inserting on the selected edge replaces A -> B with A -> X -> B as one undo step.
		doc.insertEntity(true);
		EID x = only(doc);
		assertTrue(doc.isEntity(x));
		assertNull(edge(doc, a, b));
		assertNotNull(edge(doc, a, x));
		assertNotNull(edge(doc, x, b));
		doc.getUndoSystem().undo();
		assertNotNull(edge(doc, a, b));
		assertNull(doc.elementForKey(x));
	}

	@Test
	void connectMakesEdgesBackEdgesAndJunctors() {
		EID a = add(doc, "A"), b = add(doc, "B"), c = add(doc, "C");
		assertTrue(doc.connect(a, b));
		Edge ab = edge(doc, a, b);
		assertEquals(set(ab.eid()), doc.selection());
		// A second edge between the same ordered pair is refused, while the reverse direction is
		// allowed and closes a loop.
		assertFalse(doc.connect(a, b), "no second edge between the same vertices");
		assertTrue(doc.connect(b, a));
		assertTrue(doc.graph().isBackEdge(edge(doc, b, a)), "closing a loop makes a back edge");
		assertTrue(doc.reconnect(edge(doc, b, a).eid(), AbstractLineShape.LinePart.HEAD, c));
		assertFalse(doc.graph().isBackEdge(edge(doc, b, c)), "moved off the loop it is a forward edge again");
		// Connecting onto an edge inserts a junctor on A -> B; C's new edge is selected, so its
		// target is the junctor.
		assertTrue(doc.connect(c, ab.eid()), "connecting onto an edge inserts a junctor");
		Vertex j = doc.graph().target(doc.graph().edgeForEID(only(doc)));
		assertTrue(doc.isJunctor(j.eid()));
		assertNotNull(edge(doc, a, j.eid()));
		assertNotNull(edge(doc, j.eid(), b));
		doc.getUndoSystem().undo();
		assertNotNull(edge(doc, a, b));
		assertFalse(doc.isJunctor(j.eid()));
	}

	@Test
	void groupSelectionAndDeleteWithAndWithoutBridges() {
		EID[] v = chain();
		doc.setSelection(set(v[0], v[2]));
		doc.groupSelection();
		EID g = only(doc);
		assertTrue(doc.isGroup(g));
		assertEquals(g, doc.groupForKey(v[0]).eid());
		doc.getUndoSystem().undo();
		assertNull(doc.elementForKey(g));
		assertNull(doc.groupForKey(v[0]));

		String before = snapshot(doc);
		doc.setSelection(v[1]);
		// With bridges each predecessor of B is joined to each successor, giving A -> C and D ->
		// C; without bridges no such edge is made.
		doc.deleteGraphSelection(true);
		assertTrue(doc.selection().isEmpty());
		assertNotNull(edge(doc, v[0], v[2]));
		assertNotNull(edge(doc, v[3], v[2]));
		doc.getUndoSystem().undo();
		// Equal snapshots show undo restored B, its edges and their attributes exactly.
		assertEquals(before, snapshot(doc));
		doc.setSelection(v[1]);
		doc.deleteGraphSelection(false);
		assertNull(edge(doc, v[0], v[2]));
	}

	@Test
	void driverConfidenceChangesDownstreamAndOverlaysAreOneStep() {
		EID a = add(doc, "A");
		doc.addEntity(true, true);
		EID b = only(doc);
		// A has no predecessor and so can be adjusted as a driver, while B's confidence is
		// computed from A, here the same 0.2.
		assertTrue(doc.canAdjustConfidence(a));
		assertFalse(doc.canAdjustConfidence(b));
		doc.setCollectionDriversConfidence(set(a), true, new FuzzyBoolean(0.2));
		assertEquals(0.2, FuzzyBoolean.doubleValue(doc.getConfidence(b)), 1e-9);

		// Overlay values show at once downstream; rollback returns to the committed 0.2, and two
		// overlay values committed together undo in one step back to 0.2, not to 0.5.
		doc.beginOverlay(a, "Edit");
		doc.setConfidenceOverlay(a, new FuzzyBoolean(0.7));
		assertEquals(0.7, FuzzyBoolean.doubleValue(doc.getConfidence(b)), 1e-9);
		doc.rollbackOverlay();
		assertEquals(0.2, FuzzyBoolean.doubleValue(doc.getConfidence(b)), 1e-9);
		doc.beginOverlay(a, "Edit");
		doc.setConfidenceOverlay(a, new FuzzyBoolean(0.5));
		doc.setConfidenceOverlay(a, new FuzzyBoolean(0.9));
		doc.commitOverlay(null);
		assertEquals(0.9, FuzzyBoolean.doubleValue(doc.getConfidence(b)), 1e-9);
		doc.getUndoSystem().undo();
		assertEquals(0.2, FuzzyBoolean.doubleValue(doc.getConfidence(b)), 1e-9);
	}

	@Test
	void coalescedEditsUndoAsOneNamedStep() {
		// Groups nest: only the outermost end closes the group and names the step, so one undo
		// named Undo Two removes both entities.
		doc.beginCoalesceUndo();
		doc.beginCoalesceUndo();
		add(doc, "A");
		doc.endCoalesceUndo("inner");
		add(doc, "B");
		assertFalse(doc.getUndoSystem().canUndo(), "nothing to undo while a group is open");
		doc.endCoalesceUndo("Two");
		assertEquals("Undo Two", doc.getUndoSystem().getUndoAction().getValue(javax.swing.Action.NAME));
		doc.getUndoSystem().getUndoAction().actionPerformed(null);
		assertFalse(doc.graph().elements().iterator().hasNext());
		assertFalse(doc.getUndoSystem().canUndo());
	}

	@Test
	void selectionCommands() {
		EID[] v = chain();
		EID a = v[0], b = v[1], c = v[2], d = v[3];
		doc.setSelection(a);
		// One level of successors adds only B, while all successors follow the chain to C; the
		// predecessors of B are A and D.
		doc.addSuccessorsToSelection();
		assertEquals(set(a, b), doc.selection());
		doc.setSelection(a);
		doc.addAllSuccessorsToSelection();
		assertEquals(set(a, b, c), doc.selection());
		doc.setSelection(b);
		doc.addPredecessorsToSelection();
		assertEquals(set(a, b, d), doc.selection());
		doc.setSelection(c);
		doc.addAllPredecessorsToSelection();
		assertEquals(set(a, b, c, d), doc.selection());
		EID ab = edge(doc, a, b).eid();
		doc.setSelection(ab);
		doc.addEdgeHeadEntitySelection();
		assertEquals(set(ab, b), doc.selection());
		doc.setSelection(ab);
		doc.addEdgeTailEntitySelection();
		assertEquals(set(ab, a), doc.selection());
		doc.setSelection(set(a, c));
		// Paths from A to C take in their vertices and edges but not D or D -> B, which lie on no
		// such path.
		doc.selectPathsBetweenEntities();
		assertEquals(set(a, b, c, ab, edge(doc, b, c).eid()), doc.selection());
		doc.selectAll();
		// Four vertices and three edges.
		assertEquals(7, doc.selection().size());
	}

	@Test
	void deepCollapseAndHoist() {
		EID x = add(doc, "X"), out = add(doc, "Out");
		// Out was left selected by add, so it is grouped on its own and stays outside the groups
		// later nested around X.
		doc.groupSelection(); // groups Out alone
		doc.setSelection(x);
		doc.groupSelection();
		EID inner = only(doc);
		// The inner group is the selection after the previous call, so this nests it inside a new
		// outer group.
		doc.groupSelection();
		EID outer = only(doc);
		// With these arguments only outer collapses; the toggle below collapses inner too, hides X
		// and drops it from the selection.
		doc.setCollectionGroupsCollapsed(set(outer), true, true, false);
		assertTrue(doc.isCollapsed(outer));
		assertFalse(doc.isCollapsed(inner));
		doc.getUndoSystem().undo();
		doc.setSelection(set(x, outer));
		doc.toggleGroupCollapsed(outer, true);
		assertTrue(doc.isCollapsed(outer) && doc.isCollapsed(inner));
		assertTrue(doc.isHidden(x));
		assertEquals(set(outer), doc.selection(), "hidden elements leave the selection");
		doc.getUndoSystem().undo();
		assertFalse(doc.isCollapsed(outer) || doc.isCollapsed(inner));

		doc.setSelection(outer);
		// Hoisting to outer limits inHoist and selectAll to its contents, inner and X, excluding
		// Out and outer itself; going to the parent of a top-level group clears the hoist.
		doc.setHoistKeyFromSelection();
		assertEquals(outer, doc.getHoistKey());
		assertTrue(doc.inHoist(doc.elementForKey(x)));
		assertFalse(doc.inHoist(doc.elementForKey(out)));
		doc.selectAll();
		assertEquals(set(inner, x), doc.selection());
		doc.setHoistKeyToParent();
		assertNull(doc.getHoistKey());
	}

	@Test
	void cutCopyAndPasteWithEdgesAlsoIntoSecondDocument() {
		EID a = add(doc, "A"), b = add(doc, "B"), c = add(doc, "C");
		doc.connect(a, b);
		doc.connect(b, c);
		doc.setSelection(set(a, b));
		// false copies: the other document receives A, B and the edge A -> B, but not B -> C,
		// since C is not in the copy set.
		doc.setCopysetFromSelection(false);
		FLDocument other = new FLDocument();
		other.transferCopyset();
		assertEquals(3, other.selection().size(), "two entities and the edge between them");
		Set<String> titles = new HashSet<String>();
		for (Vertex v : other.graph().vertices())
			titles.add(other.titleForElement(v.eid()));
		assertEquals(Set.of("A", "B"), titles);
		assertTrue(other.graph().edges().iterator().hasNext());

		doc.setSelection(set(a, b));
		// true cuts, removing A and B here; after pasting, two undos, for the paste and the cut,
		// bring back the original A -> B.
		doc.setCopysetFromSelection(true);
		assertNull(doc.elementForKey(a));
		assertNull(doc.elementForKey(b));
		doc.transferCopyset();
		assertEquals(3, doc.selection().size());
		doc.getUndoSystem().undo();
		doc.getUndoSystem().undo();
		assertNotNull(edge(doc, a, b));
	}

	@Test
	void eachCollectionSetterIsOneUndoableStep() {
		EID a = add(doc, "A"), b = add(doc, "B"), g = add(doc, "G");
		// G was left selected, so it is grouped alone; the connect calls then give an edge e and a
		// junctor j on it, so the setters reach edges, junctors, entities and groups.
		doc.groupSelection();
		EID group = only(doc);
		doc.connect(a, b);
		EID e = only(doc);
		doc.connect(g, e);
		EID j = doc.graph().target(doc.graph().edgeForEID(only(doc))).eid();
		// A new class in the first domain gives setCollectionEntityClass a value that differs from
		// the entities' current class.
		EntityClass other = new EntityClass("Other", UUID.randomUUID(), false);
		doc.getDomainManager().domains().iterator().next().addClass(other, -1);
		VertexOperator op = VertexOperator.STANDARD[1];
		List<Runnable> setters = List.of(() -> doc.setCollectionEdgeWeight(set(e), true, -0.5),
				() -> doc.setCollectionEdgeWeightVisible(set(e), true, true), () -> doc.setCollectionEdgeAnnotationVisible(set(e), true, true),
				() -> doc.setCollectionJunctorOperator(set(j), true, op), () -> doc.setCollectionEntityClass(set(a, b), true, other),
				() -> doc.setCollectionElementsSymbol(set(a), true, new Symbol(null, "x")),
				() -> doc.setCollectionGroupsColor(set(group), true, new ColorRGB(1, 0, 0)),
				() -> doc.setCollectionDriversConfidence(set(a), true, new FuzzyBoolean(0.3)), () -> doc.setCollectionCompletion(set(a, b), true, 0.5),
				() -> doc.setCollectionGroupsCollapsed(set(group), true, true, false), () -> doc.setCollectionParent(set(a, b), group, true, true),
				() -> doc.setCollectionEffort(set(a), true, 3600), () -> doc.setCollectionResource(set(a), true, new int[] { 1, 2 }),
				() -> doc.setCollectionUserDefinedAttribute(set(a, b), "user.cost", 5));
		// Each setter must change the snapshot, undo must restore it and redo reapply it; the last
		// undo resets the document so every setter starts from the same state, and the index in
		// the message names a failing setter.
		for (int i = 0; i < setters.size(); i++) {
			String before = snapshot(doc);
			setters.get(i).run();
			String after = snapshot(doc);
			assertNotEquals(before, after, "setter " + i);
			doc.getUndoSystem().undo();
			assertEquals(before, snapshot(doc));
			doc.getUndoSystem().redo();
			assertEquals(after, snapshot(doc));
			doc.getUndoSystem().undo();
		}
	}

	@Test
	void redactSwapAndReverse() {
		EID a = add(doc, "Secret plan"), b = add(doc, "B");
		doc.setSelection(set(a, b));
		// Swapping exchanges the titles of the two selected entities.
		doc.swapSelectedElements();
		assertEquals("B", doc.titleForElement(a));
		assertEquals("Secret plan", doc.titleForElement(b));
		doc.setSelection(b);
		doc.redactSelection();
		// Here each of the eleven characters but the space becomes x.
		assertEquals("xxxxxx xxxx", doc.titleForElement(b));
		assertEquals("B", doc.titleForElement(a));
		// connect selects the new edge, so the reverse and swap below act on it, and one undo
		// reverts only the swap.
		doc.connect(a, b);
		doc.reverseSelectedEdges();
		assertNull(edge(doc, a, b));
		assertNotNull(edge(doc, b, a));
		doc.swapSelectedForwardAndBackEdges();
		assertTrue(doc.graph().isBackEdge(edge(doc, b, a)));
		doc.getUndoSystem().undo();
		assertFalse(doc.graph().isBackEdge(edge(doc, b, a)));
	}

	@Test
	void undoAndRedoGiveBackWhatOperateComputed() {
		EID[] v = chain();
		// D has no predecessor and is set to 0.6; reversing D -> B makes D a successor of B, so
		// its confidence changes, and undo must restore 0.6 and the whole earlier snapshot.
		doc.setCollectionDriversConfidence(set(v[3]), true, new FuzzyBoolean(0.6));
		String driven = snapshot(doc);
		doc.setSelection(edge(doc, v[3], v[1]).eid());
		doc.reverseSelectedEdges();
		String reversed = snapshot(doc);
		assertNotEquals(0.6, FuzzyBoolean.doubleValue(doc.getConfidence(v[3])), 1e-9);
		doc.getUndoSystem().undo();
		assertEquals(0.6, FuzzyBoolean.doubleValue(doc.getConfidence(v[3])), 1e-9);
		assertEquals(driven, snapshot(doc));
		doc.getUndoSystem().redo();
		assertEquals(reversed, snapshot(doc));
	}

	@Test
	void undoOfFinishDateBasisGivesBackTheStartDate() {
		AppFixture.app();
		EID[] v = chain();
		doc.setCollectionEffort(set(v[0], v[1], v[2]), true, 86400);
		FLDate saturday = new FLDate(2026, 3, 7);
		doc.setProjectStartDate(saturday);
		String forward = snapshot(doc);
		// Switching the basis to END_DATE moves the project start date, and undo must give back
		// exactly the start date set above.
		doc.setScheduleBasis(ScheduleBasis.END_DATE);
		String reverse = snapshot(doc);
		assertNotEquals(saturday, doc.getProjectStartDate());
		doc.getUndoSystem().undo();
		assertEquals(saturday, doc.getProjectStartDate());
		assertEquals(forward, snapshot(doc));
		doc.getUndoSystem().redo();
		assertEquals(reverse, snapshot(doc));
	}
}
