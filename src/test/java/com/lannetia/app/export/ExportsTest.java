/*
 * Runs each exporter against one small, scheduled graph and reads the output back as another tool
 * would. DOT, notes, OPML, XSLT, Project XML and MPX, Concerto, PNG and JPEG are all covered. The
 * constructor builds the graph once for each test instance, and each test writes into the JUnit
 * temporary directory. Project files are parsed with MPXJ's UniversalProjectReader, OPML with DOM
 * and images with ImageIO. The title Build "Ü" carries a quote and a non-ASCII letter, so every
 * format's escaping and encoding are checked.
 */
package com.lannetia.app.export;

import static org.junit.jupiter.api.Assertions.*;

import com.lannetia.app.FLApplication;
import com.lannetia.app.FLDocument;
import com.lannetia.app.project.FLDate;
import com.lannetia.app.project.FLTimeInterval;
import com.lannetia.app.project.Resource;
import com.lannetia.app.project.Workweek;
import com.lannetia.decisiongraph.DecisionGraph;
import com.lannetia.display.CanvasComponent;
import com.lorrerel.LazyOpenOutputStream;
import com.lorrerel.RRuntimeException;
import com.lorrerel.app.AbstractApplication;
import com.lorrerel.app.platform.ApplicationPlatform;
import com.lorrerel.geom.Rect2i;
import com.lorrerel.graph.Vertex;
import com.lorrerel.shape.AbstractShape;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import net.sf.mpxj.ProjectFile;
import net.sf.mpxj.Task;
import net.sf.mpxj.reader.UniversalProjectReader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

class ExportsTest {
	@TempDir
	Path dir;
	final FLDocument doc = new FLDocument();
	final DecisionGraph g = doc.graph();
	/**
	 * The junctor is kept local, because tests find it through g.junctors().
	 */
	final Vertex a, b, c, group;

	/** Plan -> Build, Plan -> junctor -> Ship, Build inside group "Work"; Plan and the edge annotated. */
	ExportsTest() {
		// A Monday-to-Friday, 8-hour workweek must exist before efforts and the start date can
		// produce a schedule.
		g.setWorkweek(new Workweek(1, Workweek.MONDAY_TO_FRIDAY, 8, null, "Standard"), null);
		a = entity("Plan", 8);
		b = entity("Build \"Ü\"", 16);
		c = entity("Ship", 0);
		Vertex j = g.addJunctor(null, null);
		// connect returns the new edge, so the edge from Plan to Build gets the annotation "then".
		g.setAttribute(g.connect(a, b, null, null), "annotation", "then", null);
		g.connect(a, j, null, null);
		g.connect(j, c, null, null);
		group = g.addGroup(List.of(b), null);
		g.setAttribute(group, "title", "Work", null);
		g.setAttribute(a, "annotation", "first note", null);
		g.setResource(new Resource(1, "Ann", null, 1, 1), null);
		// The resource is assigned by its ID written as a string.
		g.setResource(b, "1", null);
		g.setProjectStartDate(new FLDate(2026, 3, 2), null);
		// operate computes the schedule; the project exports read dates and work from it.
		g.operate(null);
	}

	Vertex entity(String title, int hours) {
		Vertex v = g.addEntity(null, null);
		g.setAttribute(v, "title", title, null);
		// Effort is given in seconds, so 16 hours is 57600.
		g.setEffort(v, new FLTimeInterval(hours * 3600), null);
		return v;
	}

	String read(File f) throws Exception {
		return Files.readString(f.toPath(), StandardCharsets.UTF_8);
	}

	@Test
	void dot() throws Exception {
		File f = dir.resolve("g.dot").toFile();
		GraphExports.writeDOT(doc, f);
		String dot = read(f);
		long ia = a.eid().id(), ib = b.eid().id();
		assertTrue(dot.startsWith("digraph"));
		// The group becomes a DOT cluster named after its numeric element ID, and the nodes are
		// named "n" plus their ID.
		assertTrue(dot.contains("subgraph cluster_" + group.eid().id()), dot);
		// The embedded quotes are escaped with a backslash, the Ü is kept as is, and entities are
		// drawn as boxes.
		assertTrue(dot.contains("n" + ib + " [label=\"Build \\\"Ü\\\"\", shape=box]"), dot);
		assertTrue(dot.contains("n" + ia + " -> n" + ib + ";"), dot);
	}

	@Test
	void notesAsTextAndPDF() throws Exception {
		File txt = dir.resolve("n.txt").toFile(), pdf = dir.resolve("n.pdf").toFile();
		NotesExports.writeText(doc, txt);
		// Notes are numbered in order: the annotated vertex by its title, then the annotated edge
		// as "source -> target". A blank line follows each note, and elements without annotations
		// are skipped.
		assertEquals("1. Plan\nfirst note\n\n2. Plan -> Build \"Ü\"\nthen\n\n", read(txt));
		NotesExports.writePDF(doc, pdf);
		// The PDF is checked only for its "%PDF" header.
		assertTrue(new String(Files.readAllBytes(pdf.toPath()), 0, 5, StandardCharsets.ISO_8859_1).startsWith("%PDF"));
	}

	/** Top-level outline items with the text of their first child, if any. */
	List<String> outline(File f) throws Exception {
		Element body = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f).getElementsByTagName("body").item(0);
		List<String> result = new java.util.ArrayList<String>();
		// Only element children are taken, so whitespace text nodes between outlines are skipped.
		for (org.w3c.dom.Node n = body.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element e) {
				// getElementsByTagName searches at any depth, so this finds the first nested
				// outline in document order.
				Element child = (Element) e.getElementsByTagName("outline").item(0);
				result.add(e.getAttribute("text") + (child != null ? " > " + child.getAttribute("text") : ""));
			}
		return result;
	}

	@Test
	void opmlDirectionEquationAndEncoding() throws Exception {
		File f = dir.resolve("o.opml").toFile();
		// With null attributes the export runs forward from the roots, and Plan is the only one,
		// with Build as its first child.
		GraphExports.writeOPML(doc, f, null);
		assertEquals(List.of("Plan > Build \"Ü\""), outline(f));
		OPMLExportAttributes attrs = new OPMLExportAttributes();
		// Reversed, the outline starts from the sinks Build and Ship. With the equation included,
		// the junctor under Ship appears as its forward operator text.
		attrs.put("OPMLExportForward", false);
		attrs.put("OPMLExportIncludeEquation", true);
		attrs.put("OPMLExportUnicode", false);
		GraphExports.writeOPML(doc, f, attrs);
		assertEquals(List.of("Build \"Ü\" > Plan", "Ship > " + g.getForwardOperator(g.junctors().iterator().next())), outline(f));
		// With Unicode off, Ü is written as a numeric character reference.
		assertTrue(read(f).contains("&#220;"), "ASCII with character references");
	}

	@Test
	void projectXMLAndMPXReadBackWithRoundTripFields() throws Exception {
		MSProjectExportAttributes attrs = new MSProjectExportAttributes();
		// Each round-trip option names a custom text field, and the element ID must land in that
		// field in both formats.
		for (MSProjectExportAttributes.RoundtripOptions rt : MSProjectExportAttributes.RoundtripOptions.values()) {
			attrs.put("MSProjectRoundTrip", rt);
			for (String ext : List.of("xml", "mpx")) {
				File f = dir.resolve("p." + ext).toFile();
				if (ext.equals("xml"))
					ProjectExports.writeXML(doc, f, attrs);
				else
					ProjectExports.writeMPX(doc, f, attrs);
				ProjectFile pf = new UniversalProjectReader().read(f);
				Task build = task(pf, "Build \"Ü\"");
				// The group becomes the parent summary task.
				assertEquals("Work", build.getParentTask().getName());
				assertEquals("Plan", build.getPredecessors().get(0).getPredecessorTask().getName());
				// The junctor is not exported as a task, so Ship's predecessor is Plan itself.
				assertEquals("Plan", task(pf, "Ship").getPredecessors().get(0).getPredecessorTask().getName(), "through the junctor");
				assertEquals("Ann", build.getResourceAssignments().get(0).getResource().getName());
				assertEquals(16, build.getWork().getDuration(), 0.01);
				assertEquals(Long.toString(b.eid().id()), build.getText(rt.textField), rt + " " + ext);
				// A different text field stays empty, which shows the ID was written only to the
				// chosen field.
				assertNull(build.getText(rt == MSProjectExportAttributes.RoundtripOptions.LowCustomFields ? 10 : 1));
			}
		}
	}

	@Test
	void concertoIsProjectXML() throws Exception {
		File f = dir.resolve("c.xml").toFile();
		ProjectExports.writeConcerto(doc, f);
		// Concerto output uses the Microsoft Project XML namespace, so the same reader can parse
		// it.
		assertTrue(read(f).contains("schemas.microsoft.com/project"));
		assertEquals("Plan", task(new UniversalProjectReader().read(f), "Build \"Ü\"").getPredecessors().get(0).getPredecessorTask().getName());
	}

	static Task task(ProjectFile pf, String name) {
		// orElseThrow fails the test when no task has exactly that name.
		return pf.getTasks().stream().filter(t -> name.equals(t.getName())).findFirst().orElseThrow();
	}

	@Test
	void xslt() throws Exception {
		// The stylesheet prints every vertex title, each followed by a semicolon, in document
		// order. That is why the group title "Work" comes after the three entities.
		String xsl = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'><xsl:output method='text'/>"
			+ "<xsl:template match='/'><xsl:for-each select='//vertex/attribute[@key=\"title\"]'><xsl:value-of select='.'/>;</xsl:for-each>"
			+ "</xsl:template></xsl:stylesheet>";
		File f = dir.resolve("x.txt").toFile();
		LazyOpenOutputStream out = new LazyOpenOutputStream(f);
		new DiagramXSLExporter(new ByteArrayInputStream(xsl.getBytes(StandardCharsets.UTF_8)), doc, new ExtendedXMLExportSettings()).export(out);
		// The stream is closed before the file is read, so all output is written out first.
		out.close();
		assertEquals("Plan;Build \"Ü\";Ship;Work;", read(f));
	}

	/** A black 100x50 frame at (200, 100); a size of 272x172 draws it twice as large, from (36, 36) to (236, 136). */
	@Test
	void pngAndJPEGScaleTheFrameAndResetTheFlagsOnFailure() throws Exception {
		// The image exporters need a running application, which is installed once and reused by
		// later tests.
		if (AbstractApplication.app() == null) {
			ApplicationPlatform.install();
			new FLApplication();
		}
		// An array holds the flag so that the anonymous canvas can see it change between exports.
		boolean[] fail = {false};
		// The canvas is overridden with a fixed frame and drawing, so the output does not depend
		// on real layout, and documentChanged is silenced.
		CanvasComponent c = new CanvasComponent(doc) {
			public Rect2i getDisplayListScreenFrame() {
				return new Rect2i(200, 100, 100, 50);
			}

			public void drawComponentForPrinting(Graphics2D g2) {
				if (fail[0])
					throw new IllegalStateException("drawing failed");
				g2.setColor(Color.BLACK);
				g2.fillRect(200, 100, 100, 50);
			}

			public void documentChanged() {
			}
		};
		ImageExportAttributes attrs = new ImageExportAttributes();
		// 272 = 2 × 100 + 2 × 36 and 172 = 2 × 50 + 2 × 36, which gives a scale of 2 with a
		// 36-pixel margin on each side.
		attrs.put("Width", 272);
		attrs.put("Height", 172);
		attrs.put("ExportDrawSelection", false);
		attrs.put("ExportSaveInk", true);
		File f = dir.resolve("i").toFile();
		for (Exporter e : List.of(new DiagramPNGExporter(c, attrs), new DiagramJPEGExporter(c, attrs))) {
			fail[0] = false;
			LazyOpenOutputStream out = new LazyOpenOutputStream(f);
			e.export(out);
			out.close();
			BufferedImage img = ImageIO.read(f);
			// The probe points lie 4 pixels inside and outside the drawn corners.
			assertTrue(black(img, 40, 40) && black(img, 232, 132), e + " inside");
			assertFalse(black(img, 32, 32) || black(img, 240, 140), e + " outside");
			fail[0] = true;
			// A failing draw comes out as an RRuntimeException. The save-ink and halo flags that
			// the export changed must be restored afterwards.
			assertThrows(RRuntimeException.class, () -> e.export(new LazyOpenOutputStream(f)));
			assertFalse(CanvasComponent.getSaveInk());
			assertTrue(AbstractShape.halosVisible());
		}
	}

	static boolean black(BufferedImage img, int x, int y) {
		Color p = new Color(img.getRGB(x, y), true);
		// Black means opaque, with a summed RGB under 150, which leaves room for JPEG compression
		// noise.
		return p.getAlpha() == 255 && p.getRed() + p.getGreen() + p.getBlue() < 150;
	}
}
