package com.lannetia.app.export;

import com.lannetia.app.FLDocument;
import com.lannetia.decisiongraph.DecisionGraph;
import com.lorrerel.graph.Edge;
import com.lorrerel.graph.Vertex;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** The graph as Graphviz DOT text and as an OPML outline. */
public class GraphExports {
	private GraphExports() {
	}

	/**
	 * Entities as boxes and junctors as circles named by their operator, groups as (nested)
	 * clusters, back edges dashed; edge weights as labels when the document shows them.
	 */
	public static void writeDOT(FLDocument doc, File file) throws IOException {
		DecisionGraph g = doc.graph();
		// The title becomes the quoted graph ID; a null title gives "".
		StringBuilder sb = new StringBuilder("digraph ").append(quote(doc.getTitle())).append(" {\n\trankdir=");
		// Radial orientations map to the nearest linear one. Left-to-right and any other value
		// give LR.
		sb.append(switch (doc.getOrientation()) {
			case RIGHT_TO_LEFT -> "RL";
			case TOP_TO_BOTTOM, OUTER_TO_INNER -> "TB";
			case BOTTOM_TO_TOP, INNER_TO_OUTER -> "BT";
			default -> "LR";
		}).append(";\n");
		// Only top-level vertices start here; dotVertex recurses into groups, so each vertex is
		// written once.
		for (Vertex v : g.vertices())
			if (g.parent(v) == null)
				dotVertex(sb, doc, v, "\t");
		for (Edge e : g.edges()) {
			// Node IDs are "n" plus the element ID, e.g. n42, matching the names dotVertex
			// declares.
			sb.append("\tn").append(g.source(e).eid().id()).append(" -> n").append(g.target(e).eid().id());
			List<String> atts = new ArrayList<String>();
			// A back edge gets the dashed style and no weight label, even when weights are shown.
			if (g.isBackEdge(e))
				atts.add("style=dashed");
			else if (doc.isEdgeWeightsVisible() && g.getEdgeWeight(e) != null)
				atts.add("label=" + quote(String.valueOf(g.getEdgeWeight(e))));
			sb.append(atts.isEmpty() ? "" : " [" + String.join(", ", atts) + "]").append(";\n");
		}
		Files.writeString(file.toPath(), sb.append("}\n"), StandardCharsets.UTF_8);
	}

	private static void dotVertex(StringBuilder sb, FLDocument doc, Vertex v, String indent) {
		DecisionGraph g = doc.graph();
		long id = v.eid().id();
		if (g.isGroup(v)) {
			// The "cluster_" prefix makes Graphviz draw the subgraph as a boxed group.
			sb.append(indent).append("subgraph cluster_").append(id).append(" {\n");
			sb.append(indent).append("\tlabel=").append(quote(doc.titleForElement(v.eid()))).append(";\n");
			for (Vertex c : g.children(v))
				dotVertex(sb, doc, c, indent + "\t");
			sb.append(indent).append("}\n");
		} else if (g.isJunctor(v)) {
			sb.append(indent).append("n").append(id).append(" [label=").append(quote(String.valueOf(g.getForwardOperator(v))))
				.append(", shape=circle];\n");
		} else {
			sb.append(indent).append("n").append(id).append(" [label=").append(quote(doc.titleForElement(v.eid())))
				.append(", shape=box];\n");
		}
	}

	/** A DOT string literal. */
	private static String quote(String s) {
		// Backslashes are escaped first so the backslashes added for quotes are not doubled; e.g.
		// a"b becomes "a\"b".
		return "\"" + (s == null ? "" : s).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
	}

	/**
	 * An outline of the entities: forward (the default) from the sources down through their
	 * successors, else from the sinks down through their predecessors; back edges are left out.
	 * Junctors are looked through, or with the equation option shown as items named by their
	 * operator. Annotations go in the _note attribute. Without Unicode the file is ASCII with
	 * character references. An item reached again is written again without its sub-items.
	 */
	public static void writeOPML(FLDocument doc, File file, OPMLExportAttributes attrs) throws Exception {
		// Null attrs read as forward, Unicode, without equation, the same as absent keys.
		boolean forward = attrs == null || attrs.isForward(), equation = attrs != null && attrs.includeEquation();
		DecisionGraph g = doc.graph();
		Document dom = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element opml = dom.createElement("opml"), head = dom.createElement("head"), title = dom.createElement("title");
		Element body = dom.createElement("body");
		opml.setAttribute("version", "2.0");
		title.setTextContent(doc.getTitle());
		head.appendChild(title);
		opml.appendChild(head);
		opml.appendChild(body);
		dom.appendChild(opml);
		Set<Vertex> expanded = new HashSet<Vertex>();
		// Roots are entities with no incoming edges (forward) or no outgoing edges (backward).
		for (Vertex v : g.entities())
			if ((forward ? g.inDegree(v, true) : g.outDegree(v, true)) == 0)
				outline(dom, body, doc, v, forward, equation, expanded);
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.INDENT, "yes");
		// With US-ASCII the transformer writes non-ASCII characters as character references.
		t.setOutputProperty(OutputKeys.ENCODING, attrs == null || attrs.isUnicode() ? "UTF-8" : "US-ASCII");
		t.transform(new DOMSource(dom), new StreamResult(file));
	}

	private static void outline(Document dom, Element parent, FLDocument doc, Vertex v, boolean forward, boolean equation, Set<Vertex> expanded) {
		DecisionGraph g = doc.graph();
		Element item = dom.createElement("outline");
		boolean junctor = g.isJunctor(v);
		item.setAttribute("text", junctor ? String.valueOf(g.getForwardOperator(v)) : doc.titleForElement(v.eid()));
		String note = doc.annotationForElement(v.eid());
		if (note != null)
			item.setAttribute("_note", note);
		parent.appendChild(item);
		// add returns false for a vertex already expanded. Its item is still written, without
		// children, which also ends cycles.
		if (expanded.add(v))
			for (Vertex n : next(g, v, forward, equation))
				outline(dom, item, doc, n, forward, equation, expanded);
	}

	/** The entities (and with junctors, junctors) next to v in the outline's direction. */
	private static List<Vertex> next(DecisionGraph g, Vertex v, boolean forward, boolean junctors) {
		List<Vertex> result = new ArrayList<Vertex>();
		for (Edge e : forward ? g.outEdges(v, true) : g.inEdges(v, true)) {
			Vertex n = forward ? g.target(e) : g.source(e);
			// Without junctors, a junctor is replaced by whatever lies beyond it, following
			// junctor chains.
			if (g.isEntity(n) || junctors)
				result.add(n);
			else
				result.addAll(next(g, n, forward, junctors));
		}
		return result;
	}
}
