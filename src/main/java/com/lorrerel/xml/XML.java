package com.lorrerel.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Small DOM helpers. */
public final class XML {
	private XML() {
	}

	/**
	 * A new element holding the given content in order: elements are appended as children, null is
	 * skipped, any other object is written as its text.
	 */
	public static Element newElement(Document doc, String tag, Object... content) {
		Element e = doc.createElement(tag);
		for (Object c : content) {
			// DOM refuses to append a node that belongs to a different document, so nodes must
			// come from doc.
			if (c instanceof Node) {
				e.appendChild((Node) c);
			} else if (c != null) {
				e.appendChild(doc.createTextNode(c.toString()));
			}
		}
		return e;
	}

	public static void setAttribute(Element e, String name, String value) {
		e.setAttribute(name, value);
	}

	/** The attribute's value, or null when the element lacks it. */
	public static String getAttribute(Element e, String name) {
		// DOM's getAttribute returns an empty string for a missing attribute, so hasAttribute
		// keeps missing apart from empty.
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	/** The first child element with that tag, or null. */
	public static Element childElement(Element parent, String tag) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			// Only direct children are searched. Text and comment nodes are passed over.
			if (n instanceof Element && ((Element) n).getTagName().equals(tag)) {
				return (Element) n;
			}
		}
		return null;
	}
}
