/*
 * Checks CSV import options, Project XML import of a file made by the project exporter, and an
 * XSLT importer that turns any XML into a document. Every import writes into one FLDocument and
 * its DecisionGraph. The vertex helper finds elements by title, and links sums up the edges as
 * sorted "source>target" strings, so the assertions depend on neither IDs nor creation order.
 */
package com.lannetia.app.importing;

import static org.junit.jupiter.api.Assertions.*;

import com.lannetia.app.FLDocument;
import com.lannetia.app.export.ProjectExports;
import com.lannetia.app.project.FLDate;
import com.lannetia.app.project.FLTimeInterval;
import com.lannetia.app.project.Resource;
import com.lannetia.app.project.Workweek;
import com.lannetia.decisiongraph.DecisionGraph;
import com.lorrerel.graph.Edge;
import com.lorrerel.graph.Vertex;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImportsTest {
	@TempDir
	Path dir;
	final FLDocument doc = new FLDocument();
	final DecisionGraph g = doc.graph();

	File file(String name, String text) throws Exception {
		return Files.writeString(dir.resolve(name), text, StandardCharsets.UTF_8).toFile();
	}

	/**
	 * Returns the first vertex with that title, or null; the titles in these tests are unique.
	 */
	Vertex vertex(String title) {
		for (Vertex v : g.vertices())
			if (title.equals(g.getAttribute(v, "title")))
				return v;
		return null;
	}

	/** "source>target" for each forward edge, sorted. */
	TreeSet<String> links() {
		// A TreeSet sorts the pairs and drops duplicate edges between the same titles.
		TreeSet<String> result = new TreeSet<String>();
		for (Edge e : g.edges())
			result.add(g.getAttribute(g.source(e), "title") + ">" + g.getAttribute(g.target(e), "title"));
		return result;
	}

	@Test
	void csvWithHeaderClassAndPredecessors() throws Exception {
		CSVImportAttributes a = new CSVImportAttributes();
		// Columns count from 1, so column 2 is Class, 3 is After and 4 is Note. Row references
		// also count from 1 after the header, so "1" is Plan and "1;2" is Plan and Build.
		a.put("header.row", true);
		a.put("class.column", 2);
		a.put("connections.column", 3);
		a.put("annotation.column", 4);
		// The quoted note keeps its comma, and the class name "Entity" resolves to the document's
		// default class.
		CSVImporter.importInto(doc, file("in.csv", "Title,Class,After,Note\nPlan,Entity,,\"first, really\"\nBuild,Work,1,\nShip,Work,1;2,done\n"), a);
		assertEquals(new TreeSet<String>(List.of("Plan>Build", "Plan>Ship", "Build>Ship")), links());
		assertEquals("Work", g.getEntityClass(vertex("Ship")).getName());
		assertSame(doc.getDefaultEntityClass(), g.getEntityClass(vertex("Plan")));
		assertEquals("first, really", doc.annotationForElement(vertex("Plan").eid()));
		// The whole import is one undo step, and undoing it removes every vertex.
		assertTrue(doc.getUndoSystem().canUndo());
		doc.getUndoSystem().getUndoAction().actionPerformed(null);
		assertFalse(g.vertices().iterator().hasNext());
	}

	@Test
	void csvZeroBasisSuccessorsChildrenAndSeparators() throws Exception {
		CSVImportAttributes a = new CSVImportAttributes();
		// Zero-based rows make A's successor "1" point to B. G's children "0 1" name A and B, with
		// spaces separating the references inside a cell.
		a.put("separator", "semicolons");
		a.put("internal.separator", "spaces");
		a.put("row.index", CSVImportAttributes.ZERO_BASIS);
		a.put("connections.type", "successors");
		a.put("connections.column", 2);
		a.put("children.column", "3");
		CSVImporter.importInto(doc, file("in.csv", "A;1;\nB;;\nG;;0 1\n"), a);
		// The children column makes G a group of A and B rather than adding edges.
		assertEquals(new TreeSet<String>(List.of("A>B")), links());
		Vertex group = vertex("G");
		assertTrue(g.isGroup(group));
		assertSame(group, g.parent(vertex("A")));
		assertSame(group, g.parent(vertex("B")));
		// The parser strips the byte order mark, turns doubled quotes into one and keeps a newline
		// inside quotes. CRLF ends a row, and the blank line gives a row with one empty field.
		assertEquals(List.of(List.of("a", "b \"x\"\nc", "d"), List.of("")),
			CSVImporter.parse(new StringReader("\uFEFFa,\"b \"\"x\"\"\nc\",d\r\n\n"), ','));
		// With one-based rows, 1 and 3 become indexes 0 and 2, while the non-numeric x and the
		// out-of-range 9 are dropped.
		assertEquals(List.of(0, 2), CSVImporter.rowRefs(List.of("1;3;x;9"), 0, ';', CSVImportAttributes.ONE_BASIS, 3));
	}

	@Test
	void projectFileWrittenByTheExport() throws Exception {
		FLDocument source = new FLDocument();
		DecisionGraph s = source.graph();
		s.setWorkweek(new Workweek(1, Workweek.MONDAY_TO_FRIDAY, 8, null, "Standard"), null);
		// The assertions at the end read mask 1|64 back as 65; SchedulingTest's weekday masks give
		// these bits to Sunday and Saturday.
		s.setCalendar(new Workweek(2, "Weekend", 1 | 64, 6), null);
		// The last argument links Ann to calendar 2, which the import must keep.
		s.setResource(new Resource(1, "Ann", null, 1, 2), null);
		List<Vertex> vs = new ArrayList<Vertex>();
		for (String title : List.of("Plan", "Build", "Ship")) {
			Vertex v = s.addEntity(null, null);
			s.setAttribute(v, "title", title, null);
			s.setEffort(v, new FLTimeInterval(title.equals("Ship") ? 0 : 16 * 3600), null);
			vs.add(v);
		}
		s.connect(vs.get(0), vs.get(1), null, null);
		s.connect(vs.get(1), vs.get(2), null, null);
		s.setAttribute(s.addGroup(List.of(vs.get(1)), null), "title", "Work", null);
		s.setResource(vs.get(1), "1", null);
		s.setProjectStartDate(new FLDate(2026, 3, 2), null);
		s.operate(null);
		File f = dir.resolve("p.xml").toFile();
		ProjectExports.writeXML(source, f, null);
		DiagramImportAttributes a = new DiagramImportAttributes();
		a.put("ImportPMDomain", true);
		// The target graph needs its own workweek so that the imported tasks can be scheduled.
		g.setWorkweek(new Workweek(1, Workweek.MONDAY_TO_FRIDAY, 8, null, "Standard"), null);
		ProjectImporter.importInto(doc, f, a);
		assertEquals(new TreeSet<String>(List.of("Plan>Build", "Build>Ship")), links());
		// Three entities plus the Work group give four vertices.
		assertEquals(4, g.vertexCount(), "no group for the project summary task");
		assertEquals("Work", g.getAttribute(g.parent(vertex("Build")), "title"));
		assertEquals(new FLTimeInterval(16 * 3600), g.getEffort(vertex("Build")));
		assertEquals("Milestone", g.getEntityClass(vertex("Ship")).getName());
		assertEquals("Ann", doc.getResources(vertex("Build").eid())[0].getName());
		Workweek weekend = g.getCalendars().get(doc.getResources(vertex("Build").eid())[0].getCalendarID());
		assertEquals(65, weekend.getWorkdayMask());
		assertEquals(6, weekend.getHoursPerDay(), 0.01);
		assertEquals(new FLDate(2026, 3, 2), g.getProjectStartDate());
		// Plan's 16 hours fill the Monday and Tuesday from march(2). Build's resource works only
		// on Saturday and Sunday, so Build's first day is march(7).
		assertEquals(new FLDate(2026, 3, 7), g.getStartDate(vertex("Build")), "after Plan, on the weekend calendar of its resource");
	}

	@Test
	void xsltMakesADocument() throws Exception {
		// The stylesheet makes a minimal decisionGraph: empty operator classes, and one vertex per
		// item, with its position as ID and the item text as title.
		String xsl = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
			+ "<xsl:template match='/items'><decisionGraph><entityOperator class=''/><defaultJunctorOperator class=''/><logicGraph>"
			+ "<xsl:for-each select='item'><vertex kind='0' id='{position()}'>"
			+ "<attribute key='title' type='java.lang.String'><xsl:value-of select='.'/></attribute></vertex></xsl:for-each>"
			+ "</logicGraph></decisionGraph></xsl:template></xsl:stylesheet>";
		File src = file("items.xml", "<items><item>Alpha</item><item>Beta</item></items>");
		DiagramXSLImporter importer = new DiagramXSLImporter(new ByteArrayInputStream(xsl.getBytes(StandardCharsets.UTF_8)), src);
		// importDocument returns a DOM document whose root element the FLDocument constructor
		// reads.
		FLDocument made = new FLDocument(importer.importDocument().getDocumentElement());
		List<String> titles = new ArrayList<String>();
		for (Vertex v : made.graph().entities())
			titles.add(made.titleForElement(v.eid()));
		assertEquals(List.of("Alpha", "Beta"), titles);
	}
}
