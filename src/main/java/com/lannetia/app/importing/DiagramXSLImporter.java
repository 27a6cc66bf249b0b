package com.lannetia.app.importing;

import java.io.File;
import java.io.InputStream;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;

/**
 * Makes a document of a source file through an XSLT stylesheet, whose result is a document
 * element as a saved document holds it (or a bare decision graph element).
 */
public class DiagramXSLImporter {
	private final InputStream xslt;
	private final File source;

	public DiagramXSLImporter(InputStream xslt, File source) {
		this.xslt = xslt;
		this.source = source;
	}

	/** The transformed source, whose root element is read as a saved document. */
	public Document importDocument() throws Exception {
		DOMResult result = new DOMResult();
		// The stylesheet stream is read by this call, so each importer serves one import.
		TransformerFactory.newInstance().newTransformer(new StreamSource(xslt)).transform(new StreamSource(source), result);
		// An empty DOMResult is filled with a new Document node, which makes this cast hold.
		return (Document) result.getNode();
	}
}
