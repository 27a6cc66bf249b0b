package com.lannetia.logicgraph;

import com.lannetia.logicgraph.entityclass.DomainManager;
import com.lannetia.logicgraph.entityclass.EntityClass;
import com.lannetia.logicgraph.operator.EdgeOperator;
import com.lannetia.logicgraph.operator.OperatorFamily;
import com.lannetia.logicgraph.operator.VertexOperator;
import com.lorrerel.FuzzyBoolean;
import com.lorrerel.graph.AbstractGraph;
import com.lorrerel.graph.EID;
import com.lorrerel.graph.Edge;
import com.lorrerel.graph.GraphElement;
import com.lorrerel.graph.Vertex;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import javax.swing.undo.UndoableEdit;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A graph of entities, junctors and groups. Forward edges carry confidence; back edges close
 * loops and are left out of the acyclic view, the ordering and the evaluation. Each vertex and
 * edge has forward and reverse operators of the graph's {@link OperatorFamily}; each entity has
 * an {@link EntityClass}. Attribute keys starting with "transient:" hold derived values and are
 * not saved.
 */
public class LogicGraph extends AbstractGraph {
	/**
	 * Vertex kinds. GROUP, used below, is inherited.
	 */
	public static final int ENTITY = 0;
	public static final int JUNCTOR = 1;
	public static final String CONFIDENCE = "confidence";
	public static final String WEIGHT = "weight";
	/**
	 * Such attributes are skipped by toElement and by copyAttributes.
	 */
	public static final String TRANSIENT_PREFIX = "transient:";
	private static final String TAG = "logicGraph";
	/** The class of entities made or read without one, until the document maps it to its own. */
	private static final EntityClass PLACEHOLDER_CLASS = new EntityClass("Entity", DomainManager.DEFAULT_CLASS_UUID, true);

	/** Selects the attributes {@link #duplicateSubgraph} copies. */
	public interface AttributeFilter {
		boolean accept(String key);
	}

	private OperatorFamily mFamily;
	/**
	 * Vertices and edges share these maps; the getters cast by element type.
	 */
	private final HashMap<GraphElement, Object> mForward = new HashMap<>();
	private final HashMap<GraphElement, Object> mReverse = new HashMap<>();
	private final HashMap<Vertex, EntityClass> mClasses = new HashMap<>();
	/**
	 * Back edges. They never get operators from this class.
	 */
	private final HashSet<Edge> mBack = new HashSet<>();
	/**
	 * Cached acyclic view; cleared on structural changes and back-edge flag changes.
	 */
	private AbstractGraph mAcyclic;

	public LogicGraph(OperatorFamily family) {
		mFamily = family;
	}

	/**
	 * Reads what {@link #toElement} wrote, under a standard operator family. Entity classes are
	 * placeholders carrying the saved UUID and name until {@link #mapEntityClasses} runs.
	 */
	public LogicGraph(Element logicGraphElement) {
		// A loaded graph always uses a standard operator family.
		mFamily = new OperatorFamily();
		// One placeholder per saved UUID, so entities that shared a class still share one object.
		HashMap<String, EntityClass> classes = new HashMap<>();
		HashMap<String, Vertex> byID = new HashMap<>();
		// Vertices come first and parents in a second pass, since a parent may appear later in the
		// file.
		for (Element e : children(logicGraphElement, "vertex")) {
			int kind = Integer.parseInt(e.getAttribute("kind"));
			// Saved keys are kept.
			Vertex v = insertVertex(new EID(Long.parseLong(e.getAttribute("id"))), kind, null);
			byID.put(e.getAttribute("id"), v);
			readAttributes(e, v);
			if (kind == ENTITY) {
				String uuid = e.getAttribute("class");
				// An entity saved without a class gets the shared placeholder.
				EntityClass ec = uuid.isEmpty() ? PLACEHOLDER_CLASS
						: classes.computeIfAbsent(uuid, u -> new EntityClass(e.getAttribute("className"), UUID.fromString(u), false));
				mClasses.put(v, ec);
				// Entity operators are not read from the file; each entity gets the family's
				// forward entity operator.
				mForward.put(v, mFamily.forwardEntityOperator());
			} else if (kind == JUNCTOR) {
				// The junctor operator is found by the class name toElement wrote.
				mForward.put(v, mFamily.junctorOperatorForClassName(e.getAttribute("operator"), false));
			}
		}
		for (Element e : children(logicGraphElement, "vertex"))
			if (!e.getAttribute("parent").isEmpty())
				setParent(byID.get(e.getAttribute("id")), byID.get(e.getAttribute("parent")), null);
		for (Element e : children(logicGraphElement, "edge")) {
			// Read after all vertices, so both ends exist. Only the forward operator is set here.
			Edge edge = insertEdge(new EID(Long.parseLong(e.getAttribute("id"))), byID.get(e.getAttribute("source")), byID.get(e.getAttribute("target")), null);
			readAttributes(e, edge);
			if ("true".equals(e.getAttribute("back")))
				mBack.add(edge);
			else
				mForward.put(edge, mFamily.forwardEdgeOperator());
		}
		// Only direct children of the root, so vertex and edge attributes are not taken for the
		// graph's.
		for (Element e : children(logicGraphElement, "attribute"))
			setAttribute(e.getAttribute("key"), readValue(e), null);
		if (!logicGraphElement.getAttribute("nextID").isEmpty())
			reserveID(Long.parseLong(logicGraphElement.getAttribute("nextID")) - 1);
	}

	/**
	 * Writes the vertices and edges with their attributes, classes and junctor operators; with
	 * includeMetaData also the graph's own attributes. Transient attributes, and values whose
	 * class and superclasses cannot be rebuilt from text (see {@link #readValue}), are left out.
	 */
	public Element toElement(Document doc, boolean includeMetaData) {
		Element root = doc.createElement(TAG);
		// Starts at 0, so an empty graph writes nextID 1.
		long next = 0;
		if (includeMetaData)
			writeAttributes(doc, root, attributes());
		for (Vertex v : vertices()) {
			Element e = doc.createElement("vertex");
			e.setAttribute("id", Long.toString(v.eid().id()));
			e.setAttribute("kind", Integer.toString(v.kind()));
			if (parent(v) != null)
				e.setAttribute("parent", Long.toString(parent(v).eid().id()));
			if (isEntity(v)) {
				e.setAttribute("class", getEntityClass(v).getUUID().toString());
				e.setAttribute("className", getEntityClass(v).getName());
			} else if (getForwardOperator(v) != null) {
				e.setAttribute("operator", getForwardOperator(v).getClass().getName());
			}
			writeAttributes(doc, e, attributes(v));
			root.appendChild(e);
			next = Math.max(next, v.eid().id());
		}
		for (Edge edge : edges()) {
			Element e = doc.createElement("edge");
			e.setAttribute("id", Long.toString(edge.eid().id()));
			e.setAttribute("source", Long.toString(source(edge).eid().id()));
			e.setAttribute("target", Long.toString(target(edge).eid().id()));
			if (isBackEdge(edge))
				e.setAttribute("back", "true");
			writeAttributes(doc, e, attributes(edge));
			root.appendChild(e);
			next = Math.max(next, edge.eid().id());
		}
		root.setAttribute("nextID", Long.toString(next + 1));
		return root;
	}

	private static List<Element> children(Element parent, String tag) {
		List<Element> list = new ArrayList<>();
		// Direct children only; nested elements of the same tag are not collected.
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && n.getNodeName().equals(tag))
				list.add((Element) n);
		return list;
	}

	private static void writeAttributes(Document doc, Element parent, Map<String, ?> attributes) {
		// Sorted by key, so the same attributes always write the same output.
		for (Map.Entry<String, ?> a : new TreeMap<>(attributes).entrySet()) {
			if (a.getKey().startsWith(TRANSIENT_PREFIX))
				continue;
			Object v = a.getValue();
			Class<?> type = v.getClass();
			// Walks up to the nearest readable class. The value is saved and read back as that
			// class.
			while (type != null && !readable(type))
				type = type.getSuperclass();
			if (type == null)
				continue;
			Element e = doc.createElement("attribute");
			e.setAttribute("key", a.getKey());
			e.setAttribute("type", type.getName());
			// The constructor or valueOf of that type must read this text back.
			e.setTextContent(v.toString());
			parent.appendChild(e);
		}
	}

	/** Whether {@link #readValue} can rebuild a value of this class from its toString(). */
	private static boolean readable(Class<?> c) {
		// FuzzyBoolean is read back through Double.parseDouble on its text.
		if (c == String.class || c == FuzzyBoolean.class)
			return true;
		try {
			c.getConstructor(String.class);
			return true;
		} catch (NoSuchMethodException ex) {
			try {
				// Only a static valueOf counts, since readValue calls it without a receiver.
				return Modifier.isStatic(c.getMethod("valueOf", String.class).getModifiers());
			} catch (NoSuchMethodException ex2) {
				return false;
			}
		}
	}

	private void readAttributes(Element parent, GraphElement element) {
		for (Element e : children(parent, "attribute"))
			setAttribute(element, e.getAttribute("key"), readValue(e), null);
	}

	/**
	 * A saved value: strings and FuzzyBooleans directly, any other type through its
	 * static valueOf(String) or its String constructor, which must read its toString().
	 */
	private static Object readValue(Element e) {
		String type = e.getAttribute("type"), text = e.getTextContent();
		try {
			if (type.equals(String.class.getName()))
				return text;
			if (type.equals(FuzzyBoolean.class.getName()))
				return new FuzzyBoolean(Double.parseDouble(text));
			Class<?> c = Class.forName(type);
			try {
				// valueOf is tried before the String constructor.
				return c.getMethod("valueOf", String.class).invoke(null, text);
			} catch (NoSuchMethodException ex) {
				return c.getConstructor(String.class).newInstance(text);
			}
		} catch (ReflectiveOperationException | RuntimeException ex) {
			// Any failure becomes one IllegalArgumentException naming the key and type, which
			// stops the read.
			throw new IllegalArgumentException("Unreadable attribute " + e.getAttribute("key") + " of type " + type, ex);
		}
	}

	@Override
	protected void structureChanged() {
		// Rebuilt lazily by internalAcyclicGraph.
		mAcyclic = null;
	}

	public OperatorFamily operatorFamily() {
		return mFamily;
	}

	public boolean isEntity(Vertex v) {
		return v.kind() == ENTITY;
	}

	public boolean isJunctor(Vertex v) {
		return v.kind() == JUNCTOR;
	}

	private List<Vertex> ofKind(int kind) {
		List<Vertex> list = new ArrayList<>();
		for (Vertex v : vertices())
			if (v.kind() == kind)
				list.add(v);
		return list;
	}

	public Iterable<Vertex> entities() {
		return ofKind(ENTITY);
	}

	public Iterable<Vertex> junctors() {
		return ofKind(JUNCTOR);
	}

	public Iterable<Vertex> groups() {
		return ofKind(GROUP);
	}

	public boolean isBackEdge(Edge e) {
		return mBack.contains(e);
	}

	/** Only flags the edge; {@code DecisionGraph.changeEdge} also adjusts its operators. */
	public void setBackEdge(Edge e, boolean back, UndoableEdit edit) {
		if (isBackEdge(e) == back)
			return;
		flag(e, back);
		// Undo and redo both go through flag, so they also drop the cached view.
		record(edit, () -> flag(e, !back), () -> flag(e, back));
	}

	private void flag(Edge e, boolean back) {
		if (back)
			mBack.add(e);
		else
			mBack.remove(e);
		// Flagging changes which edges the acyclic view holds.
		mAcyclic = null;
	}

	/** This graph without its back edges. A view, rebuilt after structural changes. */
	public AbstractGraph internalAcyclicGraph() {
		if (mAcyclic == null)
			mAcyclic = subgraph(e -> !mBack.contains(e));
		return mAcyclic;
	}

	/** With forwardOnly, back edges do not count. */
	public int inDegree(Vertex v, boolean forwardOnly) {
		return (forwardOnly ? internalAcyclicGraph() : this).inDegree(v);
	}

	public int outDegree(Vertex v, boolean forwardOnly) {
		return (forwardOnly ? internalAcyclicGraph() : this).outDegree(v);
	}

	public Iterable<Edge> inEdges(Vertex v, boolean forwardOnly) {
		return (forwardOnly ? internalAcyclicGraph() : this).inEdges(v);
	}

	public Iterable<Edge> outEdges(Vertex v, boolean forwardOnly) {
		return (forwardOnly ? internalAcyclicGraph() : this).outEdges(v);
	}

	/**
	 * A fresh list of all vertices (groups included) in topological order over forward edges,
	 * sources first; ties go by key.
	 */
	public LinkedList<Vertex> orderedVertices() {
		AbstractGraph g = internalAcyclicGraph();
		HashMap<Vertex, Integer> degree = new HashMap<>();
		// Kahn's ordering. The ready set is keyed by EID and polled smallest first, so of two
		// ready vertices keyed 5 and 2, vertex 2 comes first.
		TreeMap<EID, Vertex> ready = new TreeMap<>();
		for (Vertex v : g.vertices()) {
			degree.put(v, g.inDegree(v));
			if (g.inDegree(v) == 0)
				ready.put(v.eid(), v);
		}
		LinkedList<Vertex> list = new LinkedList<>();
		while (!ready.isEmpty()) {
			Vertex v = ready.pollFirstEntry().getValue();
			list.add(v);
			// A vertex becomes ready when all its forward predecessors are listed. A vertex on a
			// loop of forward edges never does and is left out.
			for (Vertex t : g.outAdjacents(v))
				if (degree.merge(t, -1, Integer::sum) == 0)
					ready.put(t.eid(), t);
		}
		return list;
	}

	/** A fresh list in the reverse of {@link #orderedVertices()}: sinks first. */
	public List<Vertex> reverseOrderedVertices() {
		List<Vertex> list = new ArrayList<>(orderedVertices());
		Collections.reverse(list);
		return list;
	}

	public EntityClass getEntityClass(Vertex v) {
		return mClasses.get(v);
	}

	public void setEntityClass(Vertex v, EntityClass ec, UndoableEdit edit) {
		put(mClasses, v, ec, edit);
	}

	/**
	 * Replaces every entity's class with the manager's matching one (see
	 * {@link DomainManager#importEntityClass}), without undo. Run after loading.
	 */
	public void mapEntityClasses(DomainManager manager) {
		for (Vertex v : entities())
			mClasses.put(v, manager.importEntityClass(getEntityClass(v)));
	}

	public VertexOperator getForwardOperator(Vertex v) {
		return (VertexOperator) mForward.get(v);
	}

	public EdgeOperator getForwardOperator(Edge e) {
		return (EdgeOperator) mForward.get(e);
	}

	public void setForwardOperator(Vertex v, VertexOperator op, UndoableEdit edit) {
		put(mForward, v, op, edit);
	}

	public void setForwardOperator(Edge e, EdgeOperator op, UndoableEdit edit) {
		put(mForward, e, op, edit);
	}

	public VertexOperator getReverseOperator(Vertex v) {
		return (VertexOperator) mReverse.get(v);
	}

	public EdgeOperator getReverseOperator(Edge e) {
		return (EdgeOperator) mReverse.get(e);
	}

	public void setReverseOperator(Vertex v, VertexOperator op, UndoableEdit edit) {
		put(mReverse, v, op, edit);
	}

	public void setReverseOperator(Edge e, EdgeOperator op, UndoableEdit edit) {
		put(mReverse, e, op, edit);
	}

	/** A new entity of the class (null: a placeholder class) with the family's entity operator. */
	public Vertex addEntity(EntityClass ec, UndoableEdit edit) {
		Vertex v = insertVertex(ENTITY, edit);
		// A null class gives the placeholder class.
		setEntityClass(v, ec != null ? ec : PLACEHOLDER_CLASS, edit);
		setForwardOperator(v, mFamily.forwardEntityOperator(), edit);
		return v;
	}

	/** A new junctor with the operator (null: the family's default junctor operator). */
	public Vertex addJunctor(VertexOperator op, UndoableEdit edit) {
		Vertex v = insertVertex(JUNCTOR, edit);
		setForwardOperator(v, op != null ? op : mFamily.forwardJunctorOperator(), edit);
		return v;
	}

	/**
	 * A new group holding the members. It goes into the members' common group, if they share
	 * one.
	 */
	public Vertex addGroup(Collection<Vertex> members, UndoableEdit edit) {
		Set<Vertex> parents = new HashSet<>();
		// Top-level members add null. A size of 1 means all members share one parent, possibly the
		// top level.
		for (Vertex m : members)
			parents.add(parent(m));
		Vertex g = insertVertex(GROUP, edit);
		if (parents.size() == 1)
			setParent(g, parents.iterator().next(), edit);
		for (Vertex m : members)
			setParent(m, g, edit);
		return g;
	}

	/**
	 * Connects two vertices; an edge that would close a loop of forward edges becomes a back edge.
	 * Null when no edge was added (see {@link #addEdge}).
	 */
	public Edge connect(Vertex source, Vertex target, Set<EID> recordDeletedEIDs, UndoableEdit edit) {
		// A back edge exactly when target already reaches source by forward edges. With a -> b,
		// connect(b, a) adds b -> a as a back edge.
		return addEdge(source, target, internalAcyclicGraph().pathExists(target, source), recordDeletedEIDs, edit);
	}

	/**
	 * Adds an edge unless it would join a vertex to itself, touch a group, repeat an existing edge
	 * or (as a forward edge) close a loop; then returns null. A forward edge gets the family's
	 * operators and weight 1. This class removes nothing, so recordDeletedEIDs stays as it is.
	 */
	protected Edge addEdge(Vertex sourceVertex, Vertex targetVertex, boolean isBackEdge, Set<EID> recordDeletedEIDs, UndoableEdit edit) {
		if (sourceVertex == targetVertex || isGroup(sourceVertex) || isGroup(targetVertex) || edgeBetween(sourceVertex, targetVertex) != null
				|| (!isBackEdge && internalAcyclicGraph().pathExists(targetVertex, sourceVertex)))
			return null;
		Edge e = insertEdge(sourceVertex, targetVertex, edit);
		if (isBackEdge) {
			// A back edge gets no operators and no weight.
			setBackEdge(e, true, edit);
		} else {
			setForwardOperator(e, mFamily.forwardEdgeOperator(), edit);
			setReverseOperator(e, mFamily.reverseEdgeOperator(), edit);
			setAttribute(e, WEIGHT, 1.0, edit);
		}
		return e;
	}

	/**
	 * Moves an edge to new ends, keeping its key and attributes. A forward edge that would now
	 * close a loop becomes a back edge. False (and no change) for a self loop, a group end or a
	 * duplicate.
	 */
	public boolean reconnect(Edge e, Vertex source, Vertex target, UndoableEdit edit) {
		Edge other = edgeBetween(source, target);
		// An existing edge between the new ends is accepted only when it is e itself, so keeping
		// the same ends succeeds.
		if (source == target || isGroup(source) || isGroup(target) || (other != null && other != e))
			return false;
		moveEdge(e, source, target, edit);
		// An edge already back stays back even if it would no longer close a loop.
		if (!isBackEdge(e) && internalAcyclicGraph().pathExists(target, source)) {
			setBackEdge(e, true, edit);
			// Operators and confidence are cleared, as on back edges made by addEdge.
			setForwardOperator(e, null, edit);
			setReverseOperator(e, null, edit);
			setAttribute(e, CONFIDENCE, null, edit);
		}
		return true;
	}

	/**
	 * Removes the elements; a removed group's members move to its parent. With addBridges, each
	 * predecessor of a removed vertex is connected to each of its successors. Then every
	 * surviving neighbour is cleaned up. The keys of all removed elements go to
	 * recordRemovedEIDs.
	 */
	public void removeElements(Collection<? extends GraphElement> elements, boolean addBridges, Set<EID> recordRemovedEIDs, UndoableEdit edit) {
		Set<GraphElement> gone = new HashSet<>(elements);
		Set<Vertex> touched = new LinkedHashSet<>();
		// Null is allowed; the keys then go to a set that is thrown away.
		if (recordRemovedEIDs == null)
			recordRemovedEIDs = new HashSet<>();
		// Bridges are made while the edges still exist. None touches anything also being removed,
		// and connect may still refuse one.
		if (addBridges)
			for (GraphElement el : elements)
				if (el instanceof Vertex && contains(el))
					for (Edge in : inEdges((Vertex) el))
						for (Edge out : outEdges((Vertex) el))
							if (!gone.contains(source(in)) && !gone.contains(target(out)) && !gone.contains(in) && !gone.contains(out))
								connect(source(in), target(out), recordRemovedEIDs, edit);
		// Edges go first, and their ends are marked for cleanup.
		for (GraphElement el : elements)
			if (el instanceof Edge && contains(el)) {
				touched.add(source((Edge) el));
				touched.add(target((Edge) el));
				recordRemovedEIDs.add(el.eid());
				deleteEdge((Edge) el, edit);
			}
		for (GraphElement el : elements)
			if (el instanceof Vertex && contains(el)) {
				Vertex v = (Vertex) el;
				// Neighbours and the parent are collected before deleteVertex drops the links.
				for (Vertex a : inAdjacents(v))
					touched.add(a);
				for (Vertex a : outAdjacents(v))
					touched.add(a);
				if (parent(v) != null)
					touched.add(parent(v));
				for (Edge e : inEdges(v))
					recordRemovedEIDs.add(e.eid());
				for (Edge e : outEdges(v))
					recordRemovedEIDs.add(e.eid());
				recordRemovedEIDs.add(v.eid());
				deleteVertex(v, edit);
			}
		for (Vertex v : touched)
			if (contains(v))
				cleanup(v, recordRemovedEIDs, edit);
	}

	/**
	 * Tidies a vertex after removals around it: a junctor left without edges, or a group left
	 * without members, is removed (and its group cleaned up in turn).
	 */
	protected void cleanup(Vertex inVertex, Set<EID> recordRemovedEIDs, UndoableEdit edit) {
		// Entities are never removed here. A junctor counts every edge, back edges included.
		boolean empty = isGroup(inVertex) ? !children(inVertex).iterator().hasNext()
				: isJunctor(inVertex) && inDegree(inVertex) + outDegree(inVertex) == 0;
		if (empty) {
			Vertex p = parent(inVertex);
			if (recordRemovedEIDs != null)
				recordRemovedEIDs.add(inVertex.eid());
			deleteVertex(inVertex, edit);
			// Removing the last member may empty its group, so the cleanup moves upward.
			if (p != null)
				cleanup(p, recordRemovedEIDs, edit);
		}
	}

	/**
	 * Copies vertices of sourceGraph (those whose keys are in filter; null: all), the edges
	 * between them and their containment into this graph under new keys. Copied entities take
	 * entityClass, or when it is null their own class as found in destinationDomainManager
	 * (see {@link DomainManager#importEntityClass}). Copies whose group was not copied go into
	 * order when it is a group of this graph, else to the top level. Operators become this
	 * family's of the same kind. Attributes pass attributeFilter (null: all but transient ones).
	 * The new keys of vertices and edges go to recordNewEIDs. Returns message keys (none here).
	 */
	public Collection<String> duplicateSubgraph(LogicGraph sourceGraph, AttributeFilter attributeFilter, DomainManager sourceDomainManager,
			DomainManager destinationDomainManager, EntityClass entityClass, Vertex order, Set<EID> filter, Set<EID> recordNewEIDs, UndoableEdit edit) {
		// Source vertex to its copy; the edge pass uses it to find both ends.
		HashMap<Vertex, Vertex> copies = new HashMap<>();
		for (Vertex v : sourceGraph.vertices()) {
			if (filter != null && !filter.contains(v.eid()))
				continue;
			Vertex n = insertVertex(v.kind(), edit);
			copies.put(v, n);
			copyAttributes(sourceGraph, v, n, attributeFilter, edit);
			VertexOperator op = sourceGraph.getForwardOperator(v);
			if (isEntity(v)) {
				EntityClass ec = entityClass != null ? entityClass : sourceGraph.getEntityClass(v);
				if (entityClass == null && destinationDomainManager != null)
					ec = destinationDomainManager.importEntityClass(ec);
				setEntityClass(n, ec, edit);
				// The operator is rebuilt in this family from its class name.
				setForwardOperator(n, op == null ? null : mFamily.entityOperatorForClassName(op.getClass().getName(), false), edit);
			} else if (isJunctor(v)) {
				setForwardOperator(n, op == null ? null : mFamily.junctorOperatorForClassName(op.getClass().getName(), false), edit);
			}
			if (recordNewEIDs != null)
				recordNewEIDs.add(n.eid());
		}
		for (Map.Entry<Vertex, Vertex> c : copies.entrySet()) {
			// A top-level vertex or a parent that was not copied gives null, which then falls back
			// to order.
			Vertex p = copies.get(sourceGraph.parent(c.getKey()));
			if (p == null && order != null && contains(order) && isGroup(order))
				p = order;
			setParent(c.getValue(), p, edit);
		}
		for (Edge e : sourceGraph.edges()) {
			Vertex s = copies.get(sourceGraph.source(e)), t = copies.get(sourceGraph.target(e));
			// Edges with an end outside the copied set are skipped.
			if (s == null || t == null)
				continue;
			Edge n = insertEdge(s, t, edit);
			copyAttributes(sourceGraph, e, n, attributeFilter, edit);
			// A copied back edge stays back and gets no operators.
			if (sourceGraph.isBackEdge(e)) {
				setBackEdge(n, true, edit);
			} else {
				setForwardOperator(n, mFamily.forwardEdgeOperator(), edit);
				setReverseOperator(n, mFamily.reverseEdgeOperator(), edit);
			}
			if (recordNewEIDs != null)
				recordNewEIDs.add(n.eid());
		}
		return new ArrayList<>();
	}

	private void copyAttributes(LogicGraph from, GraphElement src, GraphElement dst, AttributeFilter filter, UndoableEdit edit) {
		// Transient attributes are never copied, whatever the filter accepts.
		for (Map.Entry<String, ?> a : from.attributes(src).entrySet())
			if (!a.getKey().startsWith(TRANSIENT_PREFIX) && (filter == null || filter.accept(a.getKey())))
				setAttribute(dst, a.getKey(), a.getValue(), edit);
	}

	/**
	 * Propagates confidence in topological order. A vertex with forward in-edges gets its forward
	 * operator's result over their confidences; a source keeps its own. Then each forward out-edge
	 * gets its operator's result from the vertex's confidence and the edge's weight (default 0).
	 * Groups and back edges are skipped. Only changed values are written.
	 */
	public void operate(UndoableEdit edit) {
		AbstractGraph g = internalAcyclicGraph();
		// Topological order sets every forward in-edge's confidence before the vertex reads it.
		for (Vertex v : orderedVertices()) {
			if (isGroup(v))
				continue;
			VertexOperator op = getForwardOperator(v);
			// A source, with no forward in-edges, keeps its own confidence.
			if (op != null && g.inDegree(v) > 0) {
				// The inputs follow the order of inEdges.
				double[] inputs = new double[g.inDegree(v)];
				int i = 0;
				for (Edge e : g.inEdges(v))
					inputs[i++] = FuzzyBoolean.doubleValue(getAttribute(e, CONFIDENCE));
				setAttribute(v, CONFIDENCE, new FuzzyBoolean(op.operate(inputs)), edit);
			}
			// Read after the write above, so the new value feeds the out-edges.
			double c = FuzzyBoolean.doubleValue(getAttribute(v, CONFIDENCE));
			for (Edge e : g.outEdges(v)) {
				EdgeOperator eo = getForwardOperator(e);
				if (eo != null)
					setAttribute(e, CONFIDENCE, new FuzzyBoolean(eo.operate(c, FuzzyBoolean.doubleValue(getAttribute(e, WEIGHT)))), edit);
			}
		}
	}
}
