/*
 * Turns the document's graph into a display list of shapes, positions them with LayoutEngine,
 * paints them scaled by the zoom, and turns mouse input into selection, connection and title
 * edits. documentChanged either asks the document to lay out, rebuilds everything through
 * layoutGraph, or only re-syncs the existing shapes. layoutGraph reuses shapes by key, feeds their
 * sizes to the engine, copies the resulting frames back, and orders the list as groups, edges and
 * caps, junctors, entities. Painting follows that order and hit testing runs it backwards, so the
 * shape drawn on top is the one found first. mFrame, MARGIN and the zoom together define both
 * coordinate conversions. pressed, dragged and released share the press, drag and connect fields,
 * and each press resets them.
 */
package com.lannetia.display;

import com.lannetia.app.FLApplication;
import com.lannetia.app.FLDocument;
import com.lannetia.decisiongraph.DecisionGraph;
import com.lorrerel.Pair;
import com.lorrerel.geom.Delta2;
import com.lorrerel.geom.Insets2;
import com.lorrerel.geom.Point2;
import com.lorrerel.geom.Point2i;
import com.lorrerel.geom.Rect2;
import com.lorrerel.geom.Rect2i;
import com.lorrerel.graph.AID;
import com.lorrerel.graph.EID;
import com.lorrerel.graph.Edge;
import com.lorrerel.graph.Vertex;
import com.lorrerel.graph.layout.LayoutEngine;
import com.lorrerel.graphics.AWT;
import com.lorrerel.graphics.ColorRGB;
import com.lorrerel.shape.AbstractShape;
import com.lorrerel.ui.drag.LineConnector;
import com.lorrerel.ui.drag.PanningScrollPane;
import com.lorrerel.ui.gesture.GestureManager;
import com.lorrerel.ui.gesture.handler.GestureHandler;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;

/**
 * The graph view of a document: a display list of shapes (groups, edges, junctors, entities, hoist
 * edge caps) built from the document's graph, laid out by LayoutEngine and painted at the
 * document's zoom. User space is the layout's space; viewport space is this component's pixels.
 * Mouse: a click selects (Shift or the menu-shortcut key toggles), a drag on empty space selects
 * by marquee, a drag from an entity or junctor (or its successor side) to another one connects
 * them (a drop on an edge inserts a junctor there), a drag from the predecessor side connects the
 * other way, presses on a shape's controls go to its press handler, and a double click edits a
 * title inline.
 */
public class GraphComponent extends CanvasComponent {
	/** Blank border around the diagram, in user units. */
	public static final double MARGIN = 18.0;
	/**
	 * Set by updateHighlights on every EID-keyed shape whose key is in the document's selection.
	 */
	public static final ColorRGB SELECTION_COLOR = new ColorRGB(0.25, 0.45, 1.0);
	/**
	 * Translucent marquee fill (alpha 0x40), painted in viewport pixels over the scaled diagram.
	 */
	private static final Color MARQUEE_COLOR = new Color(0x33, 0x66, 0xFF, 0x40);

	/**
	 * Paint order, bottom to top; shapeAt and sideAt walk it from the end.
	 */
	private final List<AbstractShape> mDisplayList = new ArrayList<>();
	/**
	 * Vertex and edge shapes by key; edge caps are keyed by AID and live only in the display list.
	 */
	private final Map<EID, AbstractShape> mShapes = new HashMap<>();
	/**
	 * Bounding box of all display-list frames in user space; its min corner maps to (MARGIN,
	 * MARGIN) times the zoom in viewport space.
	 */
	private Rect2 mFrame = new Rect2(0, 0, 0, 0);
	private final GestureManager mGestureManager;
	/**
	 * May hold an editor that has already finished; getTitleEditor filters that out.
	 */
	private GraphTextViewer mEditor;
	// drag state
	private Point2 mPressPoint, mDragPoint;
	/**
	 * When set, a drag draws a connector line instead of a marquee.
	 */
	private EID mConnectFrom;
	/**
	 * True when the drag began on an entity's predecessor strip; connectShapes then swaps the
	 * ends.
	 */
	private boolean mConnectReversed;
	/**
	 * Created on the first drag of a connect gesture and ended on release.
	 */
	private LineConnector mConnector;

	public GraphComponent(FLDocument document) {
		super(document);
		mGestureManager = new GestureManager();
		// One adapter serves both listeners: press and release come through the mouse listener,
		// drags only through the motion listener.
		MouseAdapter mouse = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				pressed(e);
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				dragged(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				released(e);
			}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
	}

	// ---------------------------------------------------------------------------------------------
	// Coordinates

	public double getZoom() {
		// A non-positive zoom fraction falls back to 1, so the conversions never divide by zero or
		// scale to nothing.
		double zoom = mDocument.getZoomFraction();
		return zoom > 0 ? zoom : 1.0;
	}

	/**
	 * Inverse of convertUserToViewport. With zoom 2 and a frame min of (100, 50), viewport (36,
	 * 36) gives 36/2 − 18 + 100 = 100 and 36/2 − 18 + 50 = 50, the frame's corner.
	 */
	public Point2 convertViewportToUser(Point2 p) {
		double z = getZoom();
		return new Point2(p.x / z - MARGIN + mFrame.xMin(), p.y / z - MARGIN + mFrame.yMin());
	}

	public Rect2 convertUserToViewport(Rect2 r) {
		// Shifts the frame min to the margin, then scales; the width and height only scale.
		double z = getZoom();
		return new Rect2((r.xMin() - mFrame.xMin() + MARGIN) * z, (r.yMin() - mFrame.yMin() + MARGIN) * z, r.width() * z,
				r.height() * z);
	}

	/** Repaints a user-space area. */
	public void repaint(Rect2i userFrame) {
		Rect2 v = convertUserToViewport(userFrame.asRect2());
		// Pads by 2 pixels on each side and rounds the size up, so fractional bounds and outlines
		// that spill over are redrawn too.
		repaint((int) v.xMin() - 2, (int) v.yMin() - 2, (int) Math.ceil(v.width()) + 4, (int) Math.ceil(v.height()) + 4);
	}

	// ---------------------------------------------------------------------------------------------
	// Display list

	public List<AbstractShape> getDisplayList() {
		// The live list, not a copy; a later layoutGraph clears and refills it.
		return mDisplayList;
	}

	public AbstractShape shapeForKey(EID eid) {
		// Null for vertices hidden by a hoist or inside a collapsed group, and for caps.
		return mShapes.get(eid);
	}

	/** Syncs the shapes with the document: a full layout when the document needs one. */
	@Override
	public void documentChanged() {
		// A pending layout goes to the document; an empty view is built once; otherwise the shapes
		// keep their frames and only pull new attributes.
		if (mDocument.needsLayout())
			mDocument.layoutIfNeeded();
		else if (mShapes.isEmpty())
			layoutGraph(false);
		else {
			for (AbstractShape shape : mDisplayList)
				if (shape instanceof GraphShape)
					((GraphShape) shape).syncToAttributes();
			// The bounds, preferred size and highlights are recomputed from the current frames and
			// selection.
			updateFrame();
			updateHighlights();
			revalidate();
			repaint();
		}
	}

	/** Stops the inline editor and any gesture; the view is about to go. */
	public void removeObservers() {
		if (mEditor != null)
			mEditor.finish(false);
		mConnectFrom = null;
	}

	/** The vertex that stands for v: v itself, or its outermost collapsed enclosing group. */
	private Vertex visibleVertex(DecisionGraph graph, Vertex v) {
		// Keeps overwriting shown while walking up, so the outermost collapsed ancestor wins: for
		// v in g1 in g2 with both collapsed, the result is g2.
		Vertex shown = v;
		for (Vertex p = graph.parent(v); p != null; p = graph.parent(p))
			if (mDocument.isCollapsed(p.eid()))
				shown = p;
		return shown;
	}

	private boolean shown(Vertex v) {
		// Without a hoist, every vertex is shown.
		return mDocument.getHoistKey() == null || mDocument.inHoist(v);
	}

	/** Rebuilds the display list from the graph, lays it out and repaints; the new layout shows at once. */
	public void layoutGraph(boolean animate) {
		DecisionGraph graph = mDocument.graph();
		// Old shapes of the same kind are reused by key; groups are always rebuilt, so their
		// collapsed flag is current.
		Map<EID, AbstractShape> old = new HashMap<>(mShapes);
		mShapes.clear();
		List<AbstractShape> groups = new ArrayList<>(), junctors = new ArrayList<>(), entities = new ArrayList<>();
		LayoutEngine engine = new LayoutEngine(mDocument.getOrientation(), mDocument.getBias(),
				mDocument.graphCompactness != null ? mDocument.graphCompactness : 0.5);
		Map<EID, Insets2> groupInsets = new HashMap<>();
		for (Vertex v : graph.orderedVertices()) {
			// Hidden vertices and members of collapsed groups get no shape; the collapsed group
			// stands for them.
			if (!shown(v) || visibleVertex(graph, v) != v)
				continue;
			EID eid = v.eid();
			Vertex parent = graph.parent(v);
			// A parent outside the hoist is dropped, so such vertices sit at the top level of the
			// layout.
			EID parentKey = parent != null && shown(parent) ? parent.eid() : null;
			AbstractShape shape = old.get(eid);
			// Placeholder frame for new shapes until the layout supplies one.
			Rect2 unplaced = new Rect2(0, 0, 1, 1);
			if (graph.isEntity(v)) {
				if (!(shape instanceof EntityShape))
					shape = new EntityShape(eid, unplaced, mDocument, this);
				engine.addNode(eid, EntityShape.premeasure(mDocument, eid), parentKey, false);
				entities.add(shape);
			} else if (graph.isJunctor(v)) {
				if (!(shape instanceof JunctorShape))
					shape = new JunctorShape(eid, unplaced, mDocument);
				engine.addNode(eid, JunctorShape.SIZE, parentKey, false);
				junctors.add(shape);
			} else {
				boolean collapsed = mDocument.isCollapsed(eid);
				shape = new GroupShape(eid, unplaced, collapsed, mDocument, this);
				Pair<Delta2, Insets2> size = GroupShape.premeasure(mDocument, eid);
				// The group insets are collected here and passed to engine.layout.
				groupInsets.put(eid, size.b);
				engine.addNode(eid, size.a, parentKey, !collapsed);
				groups.add(shape);
			}
			mShapes.put(eid, shape);
		}
		// One layout edge per visible (from, to) pair, even when several edges fold onto it
		// through collapsed groups; each of those edges is still drawn.
		Set<List<EID>> seen = new HashSet<>();
		List<Edge> edges = new ArrayList<>();
		for (Edge e : graph.edges()) {
			Vertex s = graph.source(e), t = graph.target(e);
			// Edges with an end outside the hoist are not laid out but go on to addEdgeShapes,
			// which may give them a cap.
			if (!shown(s) || !shown(t)) {
				edges.add(e);
				continue;
			}
			EID from = visibleVertex(graph, s).eid(), to = visibleVertex(graph, t).eid();
			if (!from.equals(to) && seen.add(List.of(from, to)))
				engine.addEdge(from, to, graph.isBackEdge(e));
			// Edges whose two ends fold into the same collapsed group are neither laid out nor
			// drawn.
			if (!from.equals(to))
				edges.add(e);
		}
		Map<EID, Rect2> frames = engine.layout(groupInsets);
		for (Map.Entry<EID, AbstractShape> entry : mShapes.entrySet()) {
			// A shape the engine returned no frame for keeps its current one.
			Rect2 frame = frames.get(entry.getKey());
			if (frame != null)
				entry.getValue().setFrame(frame);
			((GraphShape) entry.getValue()).syncToAttributes();
		}
		mDisplayList.clear();
		// Groups are sorted by ascending nesting level, so lower levels are drawn first and higher
		// levels paint over them.
		groups.sort((a, b) -> mDocument.groupNestingLevel(mDocument.groupForKey((EID) a.key()))
				- mDocument.groupNestingLevel(mDocument.groupForKey((EID) b.key())));
		// Groups, then edges and caps, then junctors, then entities: the later ones paint on top
		// and are hit first.
		mDisplayList.addAll(groups);
		addEdgeShapes(graph, edges);
		mDisplayList.addAll(junctors);
		mDisplayList.addAll(entities);
		updateFrame();
		updateHighlights();
		revalidate();
		repaint();
	}

	/**
	 * An arrow per shown edge between the shapes standing for its ends; in a hoist, an edge with one
	 * end outside gets a cap for that end beside the inside end.
	 */
	private void addEdgeShapes(DecisionGraph graph, List<Edge> edges) {
		EdgeShape.Colors colors = FLApplication.myApp().getSettings().getEdgeColors();
		LayoutEngine.Orientation orientation = mDocument.getOrientation();
		// Counts the caps already placed beside each inside shape, so further caps stack.
		Map<EID, Integer> capCount = new HashMap<>();
		for (Edge e : edges) {
			Vertex s = graph.source(e), t = graph.target(e);
			AbstractShape from = mShapes.get(visibleVertex(graph, s).eid()), to = mShapes.get(visibleVertex(graph, t).eid());
			if (from == null && to == null)
				continue;
			if (from == null || to == null) {
				// An outside end that is not an entity gets no cap, and the edge is dropped.
				if (!graph.isEntity(from == null ? s : t))
					continue;
				EID outside = (from == null ? s : t).eid();
				AbstractShape inside = from == null ? to : from;
				// The index is 1-based: merge returns 1 for the first cap of a shape.
				int index = capCount.merge((EID) inside.key(), 1, Integer::sum);
				Delta2 size = EntityEdgeCapShape.premeasure(mDocument, outside);
				Rect2 f = inside.frame();
				// Caps stack downward from the inside shape's top with a 2-unit gap; with dy 16,
				// the third cap sits at yMin + 2 × 18 = yMin + 36.
				double y = f.yMin() + (index - 1) * (size.dy + 2);
				// An outside source puts the cap 14 units left of the inside shape; an outside
				// target puts it 14 units right.
				Rect2 capFrame = from == null ? new Rect2(f.xMin() - size.dx - 14, y, size.dx, size.dy)
						: new Rect2(f.xMax() + 14, y, size.dx, size.dy);
				EntityEdgeCapShape cap = new EntityEdgeCapShape(new AID((EID) inside.key(), index), outside, capFrame,
						mDocument);
				mDisplayList.add(cap);
				// The cap stands in for the missing end when the end points are computed.
				from = from == null ? cap : from;
				to = to == null ? cap : to;
			}
			// A back edge runs against the layout: from its source's near side back to its target's far side.
			boolean back = graph.isBackEdge(e);
			// For a back edge, endPoints is asked as if the edge ran target to source; swapping
			// the result keeps ends[0] at the source.
			Point2[] ends = EdgeShape.endPoints((back ? to : from).frame(), (back ? from : to).frame(), orientation);
			if (back)
				ends = new Point2[] { ends[1], ends[0] };
			// A missing weight is shown as 0.
			Double weight = graph.getEdgeWeight(e);
			mDisplayList.add(new EdgeShape(e.eid(), ends[0], ends[1], weight != null ? weight : 0.0, colors,
					mDocument.isEdgeWeightsVisible(), back));
			// Registers the edge shape just added, so shapeForKey finds edges too.
			mShapes.put(e.eid(), mDisplayList.get(mDisplayList.size() - 1));
		}
	}

	private void updateFrame() {
		// Sentinels that the first shape overwrites; an empty list instead gets the zero frame.
		double x0 = Double.MAX_VALUE, y0 = Double.MAX_VALUE, x1 = -Double.MAX_VALUE, y1 = -Double.MAX_VALUE;
		for (AbstractShape shape : mDisplayList) {
			Rect2 f = shape.frame();
			x0 = Math.min(x0, f.xMin());
			y0 = Math.min(y0, f.yMin());
			x1 = Math.max(x1, f.xMax());
			y1 = Math.max(y1, f.yMax());
		}
		mFrame = mDisplayList.isEmpty() ? new Rect2(0, 0, 0, 0) : new Rect2(x0, y0, x1 - x0, y1 - y0);
		// The preferred size is the frame plus a margin on each side, scaled and rounded up: a
		// width of 200 at zoom 1.5 gives ceil(236 × 1.5) = 354.
		double z = getZoom();
		setPreferredSize(new Dimension((int) Math.ceil((mFrame.width() + 2 * MARGIN) * z),
				(int) Math.ceil((mFrame.height() + 2 * MARGIN) * z)));
	}

	private void updateHighlights() {
		Set<EID> selection = mDocument.selection();
		for (AbstractShape shape : mDisplayList)
			if (shape.key() instanceof EID) {
				ColorRGB highlight = selection.contains(shape.key()) ? SELECTION_COLOR : null;
				// An identity check is enough, since only the constant or null is assigned here;
				// the setter is skipped when nothing changed.
				if (highlight != shape.highlightColor())
					shape.setHighlightColor(highlight);
			}
	}

	// ---------------------------------------------------------------------------------------------
	// Painting

	@Override
	public Rect2i getDisplayListScreenFrame() {
		// In user units, unscaled.
		return mFrame.integral().asRect2i();
	}

	@Override
	public void drawComponentForPrinting(Graphics2D g) {
		AWT.setHighQualityRenderingHints(g);
		for (AbstractShape shape : mDisplayList)
			shape.draw(g, true);
	}

	@Override
	protected void paintComponent(Graphics g) {
		// A copy, so the scale and translate do not reach the marquee, which is drawn on g in
		// viewport pixels.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setColor(getBackground());
		g2.fillRect(0, 0, getWidth(), getHeight());
		double z = getZoom();
		g2.scale(z, z);
		// Puts the frame's min corner at the margin, matching convertUserToViewport.
		g2.translate(MARGIN - mFrame.xMin(), MARGIN - mFrame.yMin());
		drawComponentForPrinting(g2);
		g2.dispose();
		// Only a selection drag draws the marquee, and only once it has moved.
		if (mConnectFrom == null && mPressPoint != null && mDragPoint != null) {
			g.setColor(MARQUEE_COLOR);
			Rect2 r = new Rect2(mPressPoint, mDragPoint);
			g.fillRect((int) r.xMin(), (int) r.yMin(), (int) r.width(), (int) r.height());
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Hit testing

	/** The topmost shape at a user-space point: entities, junctors and caps, then edges, then groups. */
	public AbstractShape shapeAt(Point2 p) {
		// The last shape drawn is the first tested.
		for (int i = mDisplayList.size() - 1; i >= 0; i--) {
			AbstractShape shape = mDisplayList.get(i);
			if (shape.isHitByPoint(p))
				return shape;
		}
		return null;
	}

	/** The entity whose predecessor or successor side strip holds p, with that part, or null. */
	private AbstractShape sideAt(Point2 p) {
		for (int i = mDisplayList.size() - 1; i >= 0; i--) {
			AbstractShape shape = mDisplayList.get(i);
			// Matches a point on an entity's side part but outside its body; pressed then reads
			// lastPartHit on the returned shape.
			if (shape instanceof EntityShape && !shape.isHitByPoint(p) && shape.isPartHitByPoint(p))
				return shape;
		}
		return null;
	}

	/** Selects the element at a user-space point; toggle adds or removes it. False when nothing is there. */
	public boolean selectAt(Point2 p, boolean toggle) {
		AbstractShape shape = shapeAt(p);
		// A hit on a cap counts as empty space.
		EID eid = shape != null && shape.key() instanceof EID ? (EID) shape.key() : null;
		if (eid == null) {
			// A plain click on empty space clears the selection; a toggle click leaves it as it
			// is.
			if (!toggle)
				mDocument.clearSelection();
			return false;
		}
		if (toggle) {
			Set<EID> selection = new LinkedHashSet<>(mDocument.selection());
			// Removes the element when present, else adds it.
			if (!selection.remove(eid))
				selection.add(eid);
			mDocument.setSelection(selection);
		} else if (!mDocument.isSelected(eid))
			mDocument.setSelection(eid);
		return true;
	}

	/** Selects every element whose frame meets a user-space rectangle. */
	public void selectInRect(Rect2 r, boolean add) {
		// With add, the marquee extends the current selection; otherwise it replaces it.
		Set<EID> selection = add ? new LinkedHashSet<>(mDocument.selection()) : new LinkedHashSet<>();
		for (AbstractShape shape : mDisplayList)
			if (shape.key() instanceof EID && !(shape instanceof GroupShape) && intersects(shape.frame(), r))
				selection.add((EID) shape.key());
		mDocument.setSelection(selection);
	}

	private static boolean intersects(Rect2 a, Rect2 b) {
		// Closed intervals: rectangles that share only an edge intersect.
		return a.xMin() <= b.xMax() && b.xMin() <= a.xMax() && a.yMin() <= b.yMax() && b.yMin() <= a.yMax();
	}

	/** Connects two elements by a user gesture; the direction follows the side the drag began on. */
	public boolean connectShapes(EID from, EID to, boolean reversed) {
		// Nothing to connect without two distinct ends.
		if (from == null || to == null || from.equals(to))
			return false;
		return reversed ? mDocument.connect(to, from) : mDocument.connect(from, to);
	}

	// ---------------------------------------------------------------------------------------------
	// Mouse

	private PanningScrollPane scrollPane() {
		// Null when the view is not inside a PanningScrollPane; dragged then draws no connector.
		return (PanningScrollPane) SwingUtilities.getAncestorOfClass(PanningScrollPane.class, this);
	}

	private Point2i paneInt(Point2 view) {
		// Truncates to int, then maps from this component's pixels into the pane's pixels.
		Point p = SwingUtilities.convertPoint(this, (int) view.x, (int) view.y, scrollPane());
		return new Point2i(p.x, p.y);
	}

	private void pressed(MouseEvent e) {
		// Middle presses are ignored and leave the earlier drag state alone.
		if (SwingUtilities.isMiddleMouseButton(e))
			return;
		requestFocusInWindow();
		Point2 view = new Point2(e.getX(), e.getY()), user = convertViewportToUser(view);
		// Every press starts from a clean drag state.
		mPressPoint = view;
		mDragPoint = null;
		mConnectFrom = null;
		AbstractShape shape = shapeAt(user);
		// Shape controls get the press first; once the gesture manager takes it, clearing
		// mPressPoint stops the marquee.
		if (shape instanceof PressHandler) {
			GestureHandler handler = ((PressHandler) shape).getPressHandler(mGestureManager, view, e.getButton(),
					e.getModifiersEx());
			if (mGestureManager.begin(handler, e)) {
				mPressPoint = null;
				return;
			}
		}
		// Reached only when no press handler took the press, so a double click on a control does
		// not open the editor.
		if (e.getClickCount() == 2 && (shape instanceof EntityShape || shape instanceof GroupShape)) {
			mPressPoint = null;
			editTitle((EID) shape.key());
			return;
		}
		// Side strips are checked only over empty space or a group, because a hit on an entity
		// body is handled below.
		AbstractShape side = shape == null || shape instanceof GroupShape ? sideAt(user) : null;
		if (side != null) {
			mConnectFrom = (EID) side.key();
			mConnectReversed = "predecessor".equals(side.lastPartHit());
			return;
		}
		boolean toggle = e.isShiftDown() || e.isControlDown() || e.isMetaDown();
		// A hit on an entity or junctor arms a connect drag from it; mPressPoint stays set, but
		// mConnectFrom makes a drag connect rather than select.
		if (selectAt(user, toggle) && (shape instanceof EntityShape || shape instanceof JunctorShape)) {
			mConnectFrom = (EID) shape.key();
			mConnectReversed = false;
		}
	}

	private void dragged(MouseEvent e) {
		if (mGestureManager.isActive())
			mGestureManager.mouseDragged(e);
		if (mPressPoint == null && mConnectFrom == null)
			return;
		// A non-null mDragPoint tells released that the press moved.
		mDragPoint = new Point2(e.getX(), e.getY());
		if (mConnectFrom != null) {
			PanningScrollPane pane = scrollPane();
			if (pane == null)
				return;
			if (mConnector == null) {
				// The line starts at the centre of the source shape, in viewport coordinates.
				Rect2 from = convertUserToViewport(mShapes.get(mConnectFrom).frame());
				mConnector = new LineConnector(pane);
				mConnector.begin(paneInt(new Point2(from.xCenter(), from.yCenter())));
			}
			mConnector.moveTo(paneInt(mDragPoint));
		} else
			repaint();
	}

	private void released(MouseEvent e) {
		// An active gesture takes the release alone; the drag fields are reset by the next press.
		if (mGestureManager.isActive()) {
			mGestureManager.mouseReleased(e);
			return;
		}
		Point2 view = new Point2(e.getX(), e.getY());
		// The state is copied and cleared first, so the next press starts fresh whichever branch
		// runs.
		EID from = mConnectFrom;
		Point2 press = mPressPoint;
		boolean dragged = mDragPoint != null;
		mConnectFrom = null;
		mPressPoint = null;
		mDragPoint = null;
		if (mConnector != null) {
			mConnector.end();
			mConnector = null;
		}
		// A click without movement never connects. The target is whatever shape lies under the
		// release point; caps, which have AID keys, are ignored.
		if (from != null && dragged) {
			AbstractShape target = shapeAt(convertViewportToUser(view));
			if (target != null && target.key() instanceof EID)
				connectShapes(from, (EID) target.key(), mConnectReversed);
		} else if (press != null && dragged)
			selectInRect(new Rect2(convertViewportToUser(press), convertViewportToUser(view)),
					e.isShiftDown() || e.isControlDown() || e.isMetaDown());
		// Clears the marquee.
		repaint();
	}

	@Override
	public String getToolTipText(MouseEvent e) {
		Point2 user = convertViewportToUser(new Point2(e.getX(), e.getY()));
		AbstractShape shape = shapeAt(user);
		if (shape instanceof ToolTipVisualImpl && ((ToolTipVisualImpl) shape).overToolTipVisual(user))
			return ((ToolTipVisualImpl) shape).toolTipForVisual();
		// The fallback goes to EntityShape, with shape possibly null.
		return EntityShape.hoistEdgeCapTooltip(shape);
	}

	// ---------------------------------------------------------------------------------------------
	// Inline title editing

	/** Opens the inline editor on an entity's or group's title; committing sets the title as one edit. */
	public void editTitle(EID eid) {
		AbstractShape shape = mShapes.get(eid);
		if (shape == null)
			return;
		if (mEditor != null)
			mEditor.finish(true);
		Rect2 frame = shape instanceof EntityShape ? ((EntityShape) shape).getTitleFrame() : ((GroupShape) shape).getTitleFrame();
		// The commit callback writes the title; GraphTextViewer calls it only when the text
		// changed.
		mEditor = new GraphTextViewer(this, convertUserToViewport(frame), mDocument.titleForElement(eid),
				text -> mDocument.setTitleForElement(eid, text));
	}

	public GraphTextViewer getTitleEditor() {
		// Null once the editor has finished.
		return mEditor != null && !mEditor.isDone() ? mEditor : null;
	}
}
