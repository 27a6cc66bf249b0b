/*
 * Drives the graph view of a document in which a leads to b and c has no edges, mostly by sending
 * synthetic mouse events to the view on the event thread. Shapes are located by element id, and
 * their frames are converted between user and viewport coordinates, because events use view
 * coordinates while hit testing takes user coordinates. The tests check the layout, selection by
 * point, rectangle and click, and the creation of edges and junctors by dragging. They also check
 * back-edge drawing, the confidence spinner, inline title editing, and that transition copies
 * leave the original shapes unchanged.
 */
package com.lannetia.display;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lannetia.app.FLApplication;
import com.lannetia.app.FLDocument;
import com.lannetia.app.project.Resource;
import com.lorrerel.app.platform.ApplicationPlatform;
import com.lorrerel.FuzzyBoolean;
import com.lorrerel.geom.Point2;
import com.lorrerel.geom.Rect2;
import com.lorrerel.graph.EID;
import com.lorrerel.graph.Edge;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The graph view: display list, hit testing and the mouse gestures that select, connect and edit. */
class GraphComponentTest {
	private FLDocument doc;
	private GraphComponent view;
	private EID a, b, c;

	/** Shapes change only on the event thread. */
	static void edt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	@BeforeAll
	static void app() {
		if (FLApplication.myApp() == null) {
			ApplicationPlatform.install();
			new FLApplication();
		}
	}

	/** a -> b, and c alone. */
	@BeforeEach
	void document() throws Exception {
		edt(() -> {
			doc = (FLDocument) FLApplication.myApp().newDocument();
			doc.addEntity(true, true);
			a = doc.selection().iterator().next();
			doc.addEntity(true, true);
			b = doc.selection().iterator().next();
			doc.clearSelection();
			// The selection was cleared first, so c is added without an edge to a or b.
			doc.addEntity(false, true);
			c = doc.selection().iterator().next();
			view = doc.getGraphComponent();
			// Rebuilds the display list so that every entity and edge added above has a shape.
			view.documentChanged();
		});
	}

	/**
	 * Returns a point in viewport coordinates, as mouse events need; the tests convert it back to
	 * user coordinates before calling selectAt.
	 */
	private Point2 center(EID eid) {
		Rect2 f = view.convertUserToViewport(view.shapeForKey(eid).frame());
		return new Point2(f.xCenter(), f.yCenter());
	}

	private void mouse(int id, Point2 p, int clicks, int modifiers) {
		// The button-one-down mask is added to every event, releases included, and the event is
		// handled by the view's own listeners.
		view.dispatchEvent(new MouseEvent(view, id, 0, modifiers | InputEvent.BUTTON1_DOWN_MASK, (int) p.x, (int) p.y,
				clicks, false, MouseEvent.BUTTON1));
	}

	/**
	 * Counted by walking edges(), which gives an Iterable rather than a size.
	 */
	private int edgeCount() {
		int n = 0;
		for (Edge e : doc.graph().edges())
			n++;
		return n;
	}

	@Test
	void displayListHasAShapePerElementLaidOutLeftToRight() throws Exception {
		edt(() -> {
			assertTrue(view.shapeForKey(a) instanceof EntityShape);
			Edge edge = doc.graph().edges().iterator().next();
			assertTrue(view.shapeForKey(edge.eid()) instanceof EdgeShape);
			assertTrue(view.shapeForKey(a).frame().xMax() < view.shapeForKey(b).frame().xMin());
		});
	}

	@Test
	void hitTestingSelects() throws Exception {
		edt(() -> {
			Point2 pa = view.convertViewportToUser(center(a));
			assertEquals(a, view.shapeAt(pa).key());
			// With false a hit replaces the selection and with true it adds to it; a miss returns
			// false and clears the selection.
			assertTrue(view.selectAt(pa, false));
			assertEquals(Set.of(a), doc.selection());
			view.selectAt(view.convertViewportToUser(center(b)), true);
			assertEquals(Set.of(a, b), doc.selection());
			assertFalse(view.selectAt(new Point2(-1000, -1000), false));
			assertTrue(doc.selection().isEmpty());
			Rect2 fa = view.shapeForKey(a).frame(), fb = view.shapeForKey(b).frame();
			// The rectangle runs from a's top-left corner to b's bottom-right corner, so it covers
			// both entities.
			view.selectInRect(new Rect2(new Point2(fa.xMin(), fa.yMin()), new Point2(fb.xMax(), fb.yMax())), false);
			assertTrue(doc.selection().containsAll(Set.of(a, b)));
		});
	}

	@Test
	void clickSelectsAndShiftClickAdds() throws Exception {
		edt(() -> {
			mouse(MouseEvent.MOUSE_PRESSED, center(b), 1, 0);
			mouse(MouseEvent.MOUSE_RELEASED, center(b), 1, 0);
			assertEquals(Set.of(b), doc.selection());
			mouse(MouseEvent.MOUSE_PRESSED, center(c), 1, InputEvent.SHIFT_DOWN_MASK);
			mouse(MouseEvent.MOUSE_RELEASED, center(c), 1, InputEvent.SHIFT_DOWN_MASK);
			assertEquals(Set.of(b, c), doc.selection());
		});
	}

	@Test
	void dragFromOneEntityToAnotherConnects() throws Exception {
		edt(() -> {
			int edges = edgeCount();
			mouse(MouseEvent.MOUSE_PRESSED, center(b), 1, 0);
			mouse(MouseEvent.MOUSE_DRAGGED, center(c), 1, 0);
			mouse(MouseEvent.MOUSE_RELEASED, center(c), 1, 0);
			// The drag adds exactly one edge, from b to c, and relayout puts c to the right of b.
			assertEquals(edges + 1, edgeCount());
			assertTrue(view.shapeForKey(b).frame().xMax() < view.shapeForKey(c).frame().xMin());
		});
	}

	@Test
	void dropOnAnEdgeInsertsAJunctor() throws Exception {
		edt(() -> {
			Point2 mid = center(doc.graph().edges().iterator().next().eid());
			mouse(MouseEvent.MOUSE_PRESSED, center(c), 1, 0);
			mouse(MouseEvent.MOUSE_DRAGGED, mid, 1, 0);
			mouse(MouseEvent.MOUSE_RELEASED, mid, 1, 0);
			assertTrue(doc.graph().junctors().iterator().hasNext());
			// Dropping c onto the a-to-b edge puts a junctor in the middle of that edge. The count
			// of 3 covers the two halves of the split edge plus the edge from c.
			assertEquals(3, edgeCount());
		});
	}

	@Test
	void backEdgePointsFromItsSourceBackToItsTarget() throws Exception {
		edt(() -> {
			assertTrue(doc.connect(b, a));
			view.documentChanged();
			// The first edge is only a default; the loop replaces it with the edge marked as a
			// back edge, here b to a.
			Edge back = doc.graph().edges().iterator().next();
			for (Edge e : doc.graph().edges())
				if (doc.graph().isBackEdge(e))
					back = e;
			com.lorrerel.geom.Line2 l = ((EdgeShape) view.shapeForKey(back.eid())).line();
			// The back edge runs leftward, from b's left side to a's right side.
			assertEquals(view.shapeForKey(b).frame().xMin(), l.start.x, 1e-9);
			assertEquals(view.shapeForKey(a).frame().xMax(), l.end.x, 1e-9);
		});
	}

	@Test
	void draggingADriversConfidenceSpinnerGoesToItsPressHandler() throws Exception {
		edt(() -> {
			doc.setConfidenceVisible(true);
			double before = FuzzyBoolean.doubleValue(doc.getConfidence(a));
			Rect2 spinner = view.convertUserToViewport(((EntityShape) view.shapeForKey(a)).confidenceSpinnerFrame());
			Point2 p = new Point2(spinner.xCenter(), spinner.yCenter());
			mouse(MouseEvent.MOUSE_PRESSED, p, 1, 0);
			// A drag of 60 px right and 60 px up from the spinner's centre must change a's
			// confidence and leave only a selected.
			mouse(MouseEvent.MOUSE_DRAGGED, p.add(60, -60), 1, 0);
			mouse(MouseEvent.MOUSE_RELEASED, p.add(60, -60), 1, 0);
			assertEquals(Set.of(a), doc.selection());
			assertNotEquals(before, FuzzyBoolean.doubleValue(doc.getConfidence(a)));
		});
	}

	@Test
	void doubleClickEditsTheTitleInline() throws Exception {
		edt(() -> {
			// A press with a click count of 2 is enough to open the inline title editor.
			mouse(MouseEvent.MOUSE_PRESSED, center(a), 2, 0);
			GraphTextViewer editor = view.getTitleEditor();
			assertNotNull(editor);
			editor.setText("Cause");
			// Finishing with true commits the text as a's title.
			editor.finish(true);
			assertEquals("Cause", doc.titleForElement(a));
		});
	}

	@Test
	void transitionCopiesLeaveTheirShapesAlone() throws Exception {
		edt(() -> {
			doc.groupSelection();
			view.documentChanged();
			GroupShape group = (GroupShape) view.shapeForKey(doc.selection().iterator().next());
			Rect2 title = group.getTitleFrame();
			// The copy's frame is grown by 30 on every side, and the original's title frame must
			// stay as it was.
			group.makeTransitionShape(group).setFrame(group.frame().inset(-30));
			assertEquals(title, group.getTitleFrame());
			EntityShape entity = (EntityShape) view.shapeForKey(a);
			title = entity.getTitleFrame();
			entity.makeTransitionShape(entity).setFrame(entity.frame().inset(-30));
			assertEquals(title, entity.getTitleFrame());
		});
	}

	@Test
	void aShapeBuiltFromItsPartsShowsItsResources() throws Exception {
		edt(() -> {
			// An entity shape built directly from a title, a class, resources, their amounts and
			// other values, with no document element behind it.
			EntityShape s = new EntityShape(view, "Task", 0, doc.getEntityClass(a), 0, 1,
					new Resource[] { new Resource(1, "Ann", null, 1.0, 1) }, new double[] { 1.0 }, 1.0, null, null, 1.0);
			// The resources area must sit below the end date and inside the shape's frame.
			assertTrue(s.getEndDateFrame().yMax() <= s.getResourcesFrame().yMin());
			assertTrue(s.getResourcesFrame().yMax() <= s.frame().yMax());
		});
	}
}
