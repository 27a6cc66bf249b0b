/*
 * Builds a DOM of the document, can add frame and path data read from the window's display list,
 * and runs the given XSLT over the DOM into the output stream. Shape data is added only when the
 * document has a controller with a window and the settings ask for frames or paths. Otherwise only
 * the document's own XML is transformed.
 */
package com.lannetia.app.export;

import com.lannetia.app.FLDocument;
import com.lannetia.display.GraphComponent;
import com.lorrerel.LazyOpenOutputStream;
import com.lorrerel.geom.Line2;
import com.lorrerel.geom.Rect2;
import com.lorrerel.graph.EID;
import com.lorrerel.shape.AbstractShape;
import com.lorrerel.shape.LineShape;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes the document's XML transformed by an XSLT stylesheet. When the settings ask and the
 * document is shown in a window, the XML gets a "shapes" element holding a "frame" (id, x, y,
 * width, height) for each laid-out element and a "path" (id, x1, y1, x2, y2) for each edge.
 */
public class DiagramXSLExporter implements Exporter {
	private final InputStream xslt;
	private final FLDocument document;
	private final ExtendedXMLExportSettings settings;

	public DiagramXSLExporter(InputStream xslt, FLDocument document, ExtendedXMLExportSettings settings) {
		this.xslt = xslt;
		this.document = document;
		this.settings = settings;
	}

	@Override
	public void export(LazyOpenOutputStream out) throws Exception {
		Document dom = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = document.toElement(dom);
		dom.appendChild(root);
		// Without both a controller and its window, the export ignores the settings and adds no
		// shapes element.
		boolean shown = document.myDocumentController() != null && document.myDocumentController().myWindow() != null;
		if (shown && settings != null && (settings.wantFrames() || settings.wantEdgePaths())) {
			GraphComponent c = document.getGraphComponent();
			// This is called before the display list is read, so the coordinates written are those
			// after any pending layout.
			document.layoutIfNeededButFrozen();
			Element shapes = dom.createElement("shapes");
			for (AbstractShape<?> s : c.getDisplayList()) {
				// Only shapes keyed by an element ID are written. Display-list shapes keyed by
				// anything else are skipped.
				if (!(s.key() instanceof EID eid))
					continue;
				Element e;
				// Line shapes become paths and every other keyed shape becomes a frame. Each kind
				// is skipped when its own setting is off, so with both settings on, one shapes
				// element holds both kinds.
				if (s instanceof LineShape<?> l) {
					if (!settings.wantEdgePaths())
						continue;
					Line2 line = l.line();
					e = shape(dom, "path", eid, "x1", line.start.x, "y1", line.start.y, "x2", line.end.x, "y2", line.end.y);
				} else {
					if (!settings.wantFrames())
						continue;
					Rect2 f = s.frame();
					e = shape(dom, "frame", eid, "x", f.origin.x, "y", f.origin.y, "width", f.size.dx, "height", f.size.dy);
				}
				shapes.appendChild(e);
			}
			// The shapes element is appended even when no shape qualified, in which case it is
			// empty.
			root.appendChild(shapes);
		}
		// An exception while building the DOM is thrown before the output stream is asked for.
		TransformerFactory.newInstance().newTransformer(new StreamSource(xslt)).transform(new DOMSource(dom), new StreamResult(out.getOutputStream()));
	}

	/**
	 * namesAndValues alternates attribute name and value, written after id. For example, ("x", x,
	 * "y", y) gives the attributes id, x and y. Each value is written through toString, so the
	 * array must have even length.
	 */
	private static Element shape(Document dom, String tag, EID eid, Object... namesAndValues) {
		Element e = dom.createElement(tag);
		e.setAttribute("id", Long.toString(eid.id()));
		for (int i = 0; i < namesAndValues.length; i += 2)
			e.setAttribute((String) namesAndValues[i], namesAndValues[i + 1].toString());
		return e;
	}
}
