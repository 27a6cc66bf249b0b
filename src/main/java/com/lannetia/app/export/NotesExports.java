/*
 * Collects a heading and an annotation for each annotated graph element, then writes them as UTF-8
 * plain text or as a PDF through the com.lowagie PDF library. Both writers go through notes, so
 * the numbering and headings are the same in either output.
 */
package com.lannetia.app.export;

import com.lannetia.app.FLDocument;
import com.lannetia.decisiongraph.DecisionGraph;
import com.lorrerel.graph.Edge;
import com.lorrerel.graph.GraphElement;
import com.lorrerel.graph.Vertex;

import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Every element's annotation, numbered as the canvas numbers them, as plain text or PDF. */
public class NotesExports {
	private NotesExports() {
	}

	/**
	 * Heading and annotation of each annotated element in graph order, the heading being its note
	 * number and what it annotates: a title, a junctor's operator, or "source -> target" for an edge.
	 */
	public static List<String[]> notes(FLDocument doc) {
		DecisionGraph g = doc.graph();
		List<String[]> result = new ArrayList<String[]>();
		for (GraphElement e : g.elements()) {
			String note = doc.annotationForElement(e.eid());
			// Elements without an annotation are skipped and use no number, so the numbers run 1,
			// 2, 3 over annotated elements only.
			if (note == null)
				continue;
			String what;
			if (e instanceof Edge edge)
				what = name(doc, g.source(edge)) + " -> " + name(doc, g.target(edge));
			else
				what = name(doc, (Vertex) e);
			// The number is the list size plus one. For example, the third annotated element found
			// gets "3. " before what it annotates.
			result.add(new String[] { (result.size() + 1) + ". " + what, note });
		}
		return result;
	}

	/**
	 * A junctor is named by its forward operator; any other vertex is named by its element title.
	 */
	private static String name(FLDocument doc, Vertex v) {
		return doc.graph().isJunctor(v) ? String.valueOf(doc.graph().getForwardOperator(v)) : doc.titleForElement(v.eid());
	}

	public static void writeText(FLDocument doc, File file) throws IOException {
		StringBuilder sb = new StringBuilder();
		// Each entry is its heading line, then the annotation, then a blank line.
		for (String[] n : notes(doc))
			sb.append(n[0]).append('\n').append(n[1]).append("\n\n");
		Files.writeString(file.toPath(), sb, StandardCharsets.UTF_8);
	}

	public static void writePDF(FLDocument doc, File file) throws IOException {
		try (OutputStream out = new FileOutputStream(file)) {
			Document pdf = new Document();
			PdfWriter.getInstance(pdf, out);
			pdf.open();
			pdf.addTitle(doc.getTitle());
			// Headings are 12-point bold Helvetica and annotations 11-point plain, with 10 points
			// of space before each heading.
			Font bold = new Font(Font.HELVETICA, 12, Font.BOLD), plain = new Font(Font.HELVETICA, 11, Font.NORMAL);
			List<String[]> notes = notes(doc);
			for (String[] n : notes) {
				Paragraph heading = new Paragraph(n[0], bold);
				heading.setSpacingBefore(10);
				pdf.add(heading);
				pdf.add(new Paragraph(n[1], plain));
			}
			// With no notes, one blank paragraph is added so the PDF still has content when it is
			// closed.
			if (notes.isEmpty())
				pdf.add(new Paragraph(" "));
			pdf.close();
		}
	}
}
