package com.lorrerel.graph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.Predicate;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.UndoableEdit;

/**
 * A directed graph of vertices and edges keyed by {@link EID}, with group containment and
 * string-keyed attributes per element and per graph. Every change is recorded into the
 * UndoableEdit it is given (null: no undo); undo and redo restore the exact state, including
 * the order of vertices, edges and children, which is the order of their keys.
 */
public class AbstractGraph {
	/** The vertex kind of a group. Other kinds are the subclass's own. */
	public static final int GROUP = 2;

	/**
	 * Ordered by key, so vertices() and edges() list their elements in key order.
	 */
	private final TreeMap<EID, Vertex> mVertices = new TreeMap<>();
	private final TreeMap<EID, Edge> mEdges = new TreeMap<>();
	/**
	 * Every attached vertex has a list here, sorted by edge key. In, out and degree queries need v
	 * to be in this graph.
	 */
	private final HashMap<Vertex, List<Edge>> mIn = new HashMap<>();
	private final HashMap<Vertex, List<Edge>> mOut = new HashMap<>();
	private final HashMap<String, Object> mAttributes = new HashMap<>();
	/**
	 * One counter serves vertices and edges, so keys handed out by insertVertex and insertEdge
	 * never clash.
	 */
	private long mNextID = 1;

	public AbstractGraph() {
	}

	/**
	 * A view sharing the vertices of this graph and those of its edges that pass the filter. It
	 * does not follow later changes.
	 */
	public AbstractGraph subgraph(Predicate<Edge> keep) {
		// The vertex and edge objects are shared, along with their attributes and parent links.
		// Only the maps and lists belong to the new graph.
		AbstractGraph g = new AbstractGraph();
		for (Vertex v : vertices())
			g.attachVertex(v);
		for (Edge e : edges())
			if (keep.test(e))
				g.attachEdge(e);
		return g;
	}

	/** Called after every change of vertices, edges, ends or containment. */
	protected void structureChanged() {
	}

	/** Records an undo step that runs the two actions. */
	protected void record(UndoableEdit edit, Runnable undo, Runnable redo) {
		if (edit != null)
			edit.addEdit(new AbstractUndoableEdit() {
				private static final long serialVersionUID = 1L;

				@Override
				public void undo() {
					// super.undo checks and flips the undo state before the action runs.
					super.undo();
					undo.run();
				}

				@Override
				public void redo() {
					super.redo();
					redo.run();
				}
			});
	}

	/** Stores value under key (null removes it) with undo; no step when nothing changes. */
	protected <K, V> void put(Map<K, V> map, K key, V value, UndoableEdit edit) {
		V old = map.get(key);
		// Equal values record no step, so repeating a set leaves the undo history unchanged.
		if (Objects.equals(old, value))
			return;
		store(map, key, value);
		// old is read before the store, so undo puts back the previous value, or removes a key
		// that was absent.
		record(edit, () -> store(map, key, old), () -> store(map, key, value));
	}

	private static <K, V> void store(Map<K, V> map, K key, V value) {
		if (value == null)
			map.remove(key);
		else
			map.put(key, value);
	}

	/** Makes the next new key larger than id. */
	protected void reserveID(long id) {
		// Example: inserting key 7 while the next key is 3 makes the next new key 8.
		mNextID = Math.max(mNextID, id + 1);
	}

	private static <T extends GraphElement> void insertSorted(List<T> list, T e) {
		int i = list.size();
		// Scans back from the end, so appending in key order costs one comparison. Equal keys go
		// after the existing ones.
		while (i > 0 && list.get(i - 1).eid().compareTo(e.eid()) > 0)
			i--;
		list.add(i, e);
	}

	private void attachVertex(Vertex v) {
		mVertices.put(v.eid(), v);
		// The lists start empty; edges come back only through attachEdge.
		mIn.put(v, new ArrayList<>());
		mOut.put(v, new ArrayList<>());
		structureChanged();
	}

	private void detachVertex(Vertex v) {
		mVertices.remove(v.eid());
		mIn.remove(v);
		mOut.remove(v);
		structureChanged();
	}

	private void attachEdge(Edge e) {
		mEdges.put(e.eid(), e);
		// Both ends must be attached, or there is no list to insert into.
		insertSorted(mOut.get(e.mSource), e);
		insertSorted(mIn.get(e.mTarget), e);
		structureChanged();
	}

	private void detachEdge(Edge e) {
		mEdges.remove(e.eid());
		mOut.get(e.mSource).remove(e);
		mIn.get(e.mTarget).remove(e);
		structureChanged();
	}

	private void link(Vertex v, Vertex parent) {
		if (v.mParent != null)
			v.mParent.mChildren.remove(v);
		v.mParent = parent;
		if (parent != null)
			insertSorted(parent.mChildren, v);
		structureChanged();
	}

	private void setEnds(Edge e, Vertex source, Vertex target) {
		// Detached first, so the edge leaves its old ends' lists and is inserted sorted into the
		// new ones.
		detachEdge(e);
		e.mSource = source;
		e.mTarget = target;
		attachEdge(e);
	}

	/** Adds a new vertex of the given kind with a new key. */
	protected Vertex insertVertex(int kind, UndoableEdit edit) {
		return insertVertex(new EID(mNextID++), kind, edit);
	}

	/** Adds a new vertex under a given key, which must be free. */
	protected Vertex insertVertex(EID eid, int kind, UndoableEdit edit) {
		reserveID(eid.id());
		Vertex v = new Vertex(eid, kind);
		attachVertex(v);
		record(edit, () -> detachVertex(v), () -> attachVertex(v));
		return v;
	}

	/**
	 * Removes a vertex with its edges. Its children move to its parent.
	 */
	protected void deleteVertex(Vertex v, UndoableEdit edit) {
		// Copies, since deleteEdge changes the lists being walked. The out list is copied only
		// after the in-edges are gone, so a self-loop is deleted once.
		for (Edge e : new ArrayList<>(mIn.get(v)))
			deleteEdge(e, edit);
		for (Edge e : new ArrayList<>(mOut.get(v)))
			deleteEdge(e, edit);
		// Children move up before v leaves, so none is left pointing at a removed group.
		for (Vertex c : new ArrayList<>(v.mChildren))
			setParent(c, v.mParent, edit);
		// Order matters for undo. The steps undo in reverse, so v is attached again before its
		// parent link, children and edges come back, and those need its lists.
		setParent(v, null, edit);
		detachVertex(v);
		record(edit, () -> attachVertex(v), () -> detachVertex(v));
	}

	protected Edge insertEdge(Vertex source, Vertex target, UndoableEdit edit) {
		return insertEdge(new EID(mNextID++), source, target, edit);
	}

	protected Edge insertEdge(EID eid, Vertex source, Vertex target, UndoableEdit edit) {
		reserveID(eid.id());
		Edge e = new Edge(eid, source, target);
		attachEdge(e);
		record(edit, () -> detachEdge(e), () -> attachEdge(e));
		return e;
	}

	protected void deleteEdge(Edge e, UndoableEdit edit) {
		detachEdge(e);
		record(edit, () -> attachEdge(e), () -> detachEdge(e));
	}

	/** Moves an edge to new ends, keeping its key and attributes. */
	protected void moveEdge(Edge e, Vertex source, Vertex target, UndoableEdit edit) {
		Vertex s = e.mSource, t = e.mTarget;
		setEnds(e, source, target);
		record(edit, () -> setEnds(e, s, t), () -> setEnds(e, source, target));
	}

	/**
	 * Puts v into group (null: top level).
	 *
	 * @throws GroupRequiredException when group is not a group
	 * @throws IllegalArgumentException when group is v or lies inside it
	 */
	public void setParent(Vertex v, Vertex group, UndoableEdit edit) {
		if (group != null && !isGroup(group))
			throw new GroupRequiredException(group);
		// Blocks containment cycles. All checks run before any change, so a throw leaves both the
		// graph and edit untouched.
		if (group == v || (group != null && isDescendant(group, v)))
			throw new IllegalArgumentException(group + " cannot hold " + v);
		Vertex old = v.mParent;
		// Same parent: no change and no step.
		if (old == group)
			return;
		link(v, group);
		record(edit, () -> link(v, old), () -> link(v, group));
	}

	public Iterable<Vertex> vertices() {
		// A read-only view of the live map, not a copy; changing the graph while iterating it
		// fails.
		return Collections.unmodifiableCollection(mVertices.values());
	}

	public Iterable<Edge> edges() {
		return Collections.unmodifiableCollection(mEdges.values());
	}

	/** The vertices, then the edges. */
	public Iterable<GraphElement> elements() {
		// A snapshot, unlike vertices() and edges().
		List<GraphElement> list = new ArrayList<>(mVertices.values());
		list.addAll(mEdges.values());
		return list;
	}

	public int vertexCount() {
		return mVertices.size();
	}

	/** Null when absent. */
	public Vertex vertexForEID(EID eid) {
		return mVertices.get(eid);
	}

	/** Null when absent. */
	public Edge edgeForEID(EID eid) {
		return mEdges.get(eid);
	}

	/** The vertex or edge with this key, or null. */
	public GraphElement elementForEID(EID eid) {
		GraphElement e = mVertices.get(eid);
		// Vertices are looked up first.
		return e != null ? e : mEdges.get(eid);
	}

	public boolean contains(GraphElement e) {
		// By identity: an element from another graph with the same key is not contained.
		return e != null && elementForEID(e.eid()) == e;
	}

	public Vertex source(Edge e) {
		return e.mSource;
	}

	public Vertex target(Edge e) {
		return e.mTarget;
	}

	public Iterable<Edge> inEdges(Vertex v) {
		return Collections.unmodifiableList(mIn.get(v));
	}

	public Iterable<Edge> outEdges(Vertex v) {
		return Collections.unmodifiableList(mOut.get(v));
	}

	public int inDegree(Vertex v) {
		return mIn.get(v).size();
	}

	public int outDegree(Vertex v) {
		return mOut.get(v).size();
	}

	public Iterable<Vertex> inAdjacents(Vertex v) {
		List<Vertex> list = new ArrayList<>();
		// One entry per edge, so parallel edges repeat a vertex.
		for (Edge e : mIn.get(v))
			list.add(e.mSource);
		return list;
	}

	public Iterable<Vertex> outAdjacents(Vertex v) {
		List<Vertex> list = new ArrayList<>();
		for (Edge e : mOut.get(v))
			list.add(e.mTarget);
		return list;
	}

	/** The first edge from source to target, or null. */
	public Edge edgeBetween(Vertex source, Vertex target) {
		// The lowest edge key wins, since out lists are sorted.
		for (Edge e : mOut.get(source))
			if (e.mTarget == target)
				return e;
		return null;
	}

	/** True when a directed path leads from one vertex to the other (or they are the same). */
	public boolean pathExists(Vertex from, Vertex to) {
		// Depth-first with an explicit stack. seen keeps cycles from looping, and each vertex is
		// expanded at most once.
		List<Vertex> todo = new ArrayList<>(List.of(from));
		HashSet<Vertex> seen = new HashSet<>(todo);
		while (!todo.isEmpty()) {
			Vertex v = todo.remove(todo.size() - 1);
			if (v == to)
				return true;
			for (Edge e : mOut.get(v))
				if (seen.add(e.mTarget))
					todo.add(e.mTarget);
		}
		return false;
	}

	public boolean isGroup(Vertex v) {
		return v.kind() == GROUP;
	}

	/** The group holding v, or null at the top level. */
	public Vertex parent(Vertex v) {
		return v.mParent;
	}

	/** True when v lies inside group, at any depth. */
	public boolean isDescendant(Vertex v, Vertex group) {
		// Starts at the parent, so a vertex is not its own descendant.
		for (Vertex p = v.mParent; p != null; p = p.mParent)
			if (p == group)
				return true;
		return false;
	}

	/**
	 * The direct members of a group.
	 *
	 * @throws GroupRequiredException when group is not a group
	 */
	public Iterable<Vertex> children(Vertex group) {
		if (!isGroup(group))
			throw new GroupRequiredException(group);
		return Collections.unmodifiableList(group.mChildren);
	}

	public Object getAttribute(GraphElement element, String key) {
		return element.mAttributes.get(key);
	}

	/** A null value removes the attribute. */
	public void setAttribute(GraphElement element, String key, Object value, UndoableEdit edit) {
		put(element.mAttributes, key, value, edit);
	}

	public Map<String, ?> attributes(GraphElement element) {
		// Read-only; changes go through setAttribute so that they are undoable.
		return Collections.unmodifiableMap(element.mAttributes);
	}

	public Object getAttribute(String key) {
		return mAttributes.get(key);
	}

	public void setAttribute(String key, Object value, UndoableEdit edit) {
		put(mAttributes, key, value, edit);
	}

	public Map<String, Object> attributes() {
		return Collections.unmodifiableMap(mAttributes);
	}
}
