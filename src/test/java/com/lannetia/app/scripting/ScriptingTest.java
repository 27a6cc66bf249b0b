/*
 * Runs Python scripts through ScriptingManager against a freshly opened document and checks what
 * each script did, both from inside the script with Python asserts and afterwards from Java.
 * newDocument starts the application once, then closes every open document and opens one new one
 * on the event thread, so the script always gets that document. run writes the script to a
 * temporary file with a closing line that sets the script.done system property, and starts it on
 * the event thread. It then polls from the test thread, answering each modal JOptionPane in turn
 * and recording its message in shown. A run passes only if no error dialog appeared and the
 * closing line was reached.
 */
package com.lannetia.app.scripting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.lannetia.app.FLApplication;
import com.lannetia.app.FLDocument;
import com.lannetia.app.FLRes;
import com.lannetia.logicgraph.entityclass.Domain;
import com.lannetia.logicgraph.entityclass.EntityClass;
import com.lorrerel.app.AbstractApplication;
import com.lorrerel.app.RDocument;
import com.lorrerel.app.platform.ApplicationPlatform;
import com.lorrerel.ui.Platform;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each job of the scripting issue as a Python script run through ScriptingManager. */
class ScriptingTest {
	/**
	 * JUnit gives each test method its own empty directory, which also receives job.py and any
	 * files the script writes.
	 */
	@TempDir
	Path dir;
	/** Messages of the dialogs the last script showed, in order. */
	final List<String> shown = new ArrayList<>();

	/**
	 * The application is built only when the current one is not an FLApplication, and the platform
	 * is installed only when none exists yet, so repeated calls across tests reuse one
	 * application.
	 */
	static FLDocument newDocument() throws Exception {
		if (!(AbstractApplication.app() instanceof FLApplication)) {
			if (Platform.getPlatform() == null)
				ApplicationPlatform.install();
			new FLApplication();
		}
		// Only the new window stays open, so it is the top one the script gets.
		SwingUtilities.invokeAndWait(() -> {
			for (RDocument d : FLApplication.myApp().getDocuments()) {
				// Each document's modified flag is cleared before it is closed, so every one
				// closes as unchanged.
				d.setModified(false);
				FLApplication.myApp().closeDocument(d);
			}
			FLApplication.myApp().newDocument();
		});
		// This is read after invokeAndWait has returned, so the new document already exists and is
		// the top one.
		return (FLDocument)FLApplication.myApp().getTopDocument();
	}

	/** Runs the script on the top document, giving input dialogs the answers in turn; a script error fails. */
	void run(String script, String... answers) throws Exception {
		// Every call overwrites the same job.py in the per-test directory.
		File f = dir.resolve("job.py").toFile();
		// The appended lines run only if every earlier line ran without raising, so the property
		// proves the whole script reached its end.
		Files.writeString(f.toPath(), script + "\nfrom java.lang import System\nSystem.setProperty('script.done', 'yes')\n");
		// Clearing the property first stops a value left by an earlier run from passing this one.
		System.clearProperty("script.done");
		shown.clear();
		AtomicBoolean ended = new AtomicBoolean();
		// invokeLater rather than invokeAndWait, because the script's modal dialogs block the
		// event thread and must be answered from this thread; the finally block sets ended even
		// when runScript throws, so the loop below still stops.
		SwingUtilities.invokeLater(() -> {
			try {
				ScriptingManager.getManager().runScript(f);
			} finally {
				ended.set(true);
			}
		});
		int next = 0;
		// At 50 ms of sleep per pass, 1200 passes give the script roughly a minute before the test
		// fails.
		for (int i = 0; !ended.get(); i++) {
			assertTrue(i < 1200, "script still running");
			JOptionPane pane = showingPane();
			if (pane != null) {
				String message = String.valueOf(pane.getMessage());
				shown.add(message);
				// Answers are used up in order, and only by panes that ask for input, so an alert
				// takes none; once the answers run out, or for a null answer, the pane only gets
				// OK.
				String answer = pane.getWantsInput() && next < answers.length ? answers[next++] : null;
				// Changing the pane's value closes a dialog made by JOptionPane, and this is done
				// on the event thread, which is the only thread that touches Swing components.
				SwingUtilities.invokeAndWait(() -> {
					if (answer != null)
						pane.setInputValue(answer);
					pane.setValue(JOptionPane.OK_OPTION);
				});
				// The error dialog has already been answered before fail throws, so the script is
				// not left blocked on it.
				if (pane.getMessageType() == JOptionPane.ERROR_MESSAGE)
					fail(message);
			}
			Thread.sleep(50);
		}
		// If the script raised, its appended lines never ran and the property stays unset, which
		// fails the test here.
		assertEquals("yes", System.getProperty("script.done"), "script ended early, see standard error");
	}

	/**
	 * Only showing JDialogs are searched, and a pane is returned only while its value is still
	 * UNINITIALIZED_VALUE, so a dialog that was answered but is still closing is not answered a
	 * second time.
	 */
	private static JOptionPane showingPane() {
		for (Window w : Window.getWindows())
			if (w instanceof JDialog && w.isShowing()) {
				JOptionPane p = find((Container)w);
				if (p != null && p.getValue() == JOptionPane.UNINITIALIZED_VALUE)
					return p;
			}
		return null;
	}

	/**
	 * Searches depth first and returns the first JOptionPane found among the children and their
	 * descendants, or null.
	 */
	private static JOptionPane find(Container c) {
		for (Component child : c.getComponents()) {
			if (child instanceof JOptionPane)
				return (JOptionPane)child;
			if (child instanceof Container && find((Container)child) != null)
				return find((Container)child);
		}
		return null;
	}

	@Test
	void buildAddsConnectsGroupsAndPropagatesConfidence() throws Exception {
		newDocument();
		// Product gives Storm 0.8 × 0.4 = 0.32; with both edge weights at -1 each input is
		// inverted, giving 0.2 × 0.6 = 0.12. A single undo empties the document, which requires
		// the whole script so far to be one undo step.
		run("""
				a, b, c = [document.addEntityToTarget(None)[0] for t in "abc"]
				a.title, b.title, c.title = "Rain", "Wind", "Storm"
				document.connect(a, c)
				document.connect(b, c)
				document.entityOperator = Application.vertexOperatorByName("Product")
				document.modifyAttribute([a], "confidence", 0.8)
				document.modifyAttribute([b], "confidence", 0.4)
				document.operateAll()
				assert abs(c.confidence - 0.32) < 1e-9, c.confidence
				edges = Application.filterGraphElemList(document.all, Application.edgeFilter)
				document.modifyAttribute(edges, "weight", -1.0)
				document.operateAll()
				assert abs(c.confidence - 0.12) < 1e-9, c.confidence
				g = document.newGroup([a, b])[0]
				assert g.isGroup and not g.isEntity and c.title == "Storm"
				n = len(document.all)
				document.undo()
				assert document.all == [] and document.selection == []
				document.redo()
				assert len(document.all) == n
				""");
	}

	@Test
	void queryAndSelect() throws Exception {
		newDocument();
		// The list is passed in twice but the entity filter must still yield 3, so duplicates are
		// dropped. Only beta has an incoming edge, so the two alpha entities are the start
		// elements.
		run("""
				n = [document.addEntityToTarget(None)[0] for i in range(3)]
				n[0].title, n[1].title, n[2].title = "alpha one", "beta", "alpha two"
				document.connect(n[0], n[1])
				assert len(Application.filterGraphElemList(document.all + document.all, Application.entityFilter)) == 3
				starts = Application.filterGraphElemList(document.all, Application.startFilter)
				assert sorted(e.title for e in starts) == ["alpha one", "alpha two"]
				assert [e.title for e in document.find("alpha", {Application.FIND_SEARCH_TITLES: True})] == ["alpha one", "alpha two"]
				ov = document.orderedVertices
				assert ov.index(n[0]) < ov.index(n[1])
				document.selection = [n[0]]
				document.selectSuccessors()
				assert document.isSelected(n[1]) and not document.isSelected(n[2])
				g = document.newGroup([n[1], n[2]])[0]
				document.hoistedGroup = g
				assert document.inHoist(n[1]) and not document.inHoist(n[0])
				document.hoistedGroup = None
				""");
	}

	@Test
	void projectCalendarsResourcesAndScheduledDates() throws Exception {
		newDocument();
		// endCoalesceUndo closes the current undo step, so the following undo removes only the
		// "Long" calendar and leaves Short week in place. The effort is in seconds, so 3 × 86400
		// is three days. Because a and b are connected, b must start after a.
		run("""
				from com.lannetia.app.scripting.user import Date
				a, b = [document.addEntityToTarget(None)[0] for i in range(2)]
				document.connect(a, b)
				document.startDate = Date(2026, 3, 2)
				cal = document.createCalendar("Short week", 30, 6.0)
				copy = document.copyCalendar(cal)
				assert copy.name != cal.name and document.calendarByName(copy.name) is not None
				document.removeCalendar(copy)
				assert [w.name for w in document.calendars] == ["Standard", "Short week"]
				document.endCoalesceUndo()
				document.createCalendar("Long", 62, 10.0)
				document.undo()
				assert [w.name for w in document.calendars] == ["Standard", "Short week"]
				r = document.createResource("Ann", "lead", 1.0, cal)
				assert document.resourceByName("Ann").calendarID == cal.calendarID
				document.removeResource(document.copyResource(r))
				assert len(document.resources) == 1
				document.modifyAttribute([a, b], "effort", 3 * 86400.0)
				document.modifyAttribute([a, b], "resource", [r])
				document.operateAll()
				assert document.startDate == Date(2026, 3, 2)
				assert a.startDate is not None and b.startDate.isLaterThanDate(a.startDate), (a.startDate, b.startDate)
				s = document.standardCalendar
				s.name = None
				document.standardCalendar = s
				assert document.calendarByName("Short week").calendarID == cal.calendarID and document.createCalendar().name
				""");
	}

	@Test
	void userAttributesAreStoredOnTheDocument() throws Exception {
		FLDocument doc = newDocument();
		// The script writes document.user["budget"], and the Java check below reads it back under
		// the attribute name "user.budget".
		run("""
				e = document.addEntityToTarget(None)[0]
				document.user["budget"] = 12
				e.user["owner"] = "Kim"
				document.modifyUserAttribute([e], "cost", 3.5)
				assert e.user["owner"] == "Kim" and e.user["cost"] == 3.5 and document.user["budget"] == 12
				del e.user["owner"]
				assert "owner" not in e.user and len(e.user) == 1
				""");
		assertEquals(12, doc.getGraphUserDefinedAttribute("user.budget"));
	}

	@Test
	void filesSaveOpenCloseExportAndImport() throws Exception {
		newDocument();
		// Backslashes become forward slashes so that the path pasted into Python string literals
		// holds no escape sequences.
		String base = dir.toString().replace('\\', '/');
		Files.writeString(dir.resolve("in.csv"), "Title\nCSV one\nCSV two\n");
		// The 15 files are job.py, in.csv, s.xlogic, five image exports, six keyed exports and
		// d.xslt. Only the text export may be empty. A CSV import with NewDocument False goes into
		// c itself and returns c, so c grows from 2 to 4 entities.
		run(("""
				import os
				e = document.addEntityToTarget(None)[0]
				e.title = "Saved"
				assert document.saveDocumentAs("BASE/s.xlogic")
				e.title = "Changed"
				assert document.saveDocument() and document.closeDocument(False)
				d = Application.openDocument("BASE/s.xlogic")
				assert [x.title for x in d.all] == ["Changed"]
				for key, ext in (("png", "png"), ("jpeg", "jpg"), ("svg", "svg"), ("pdf", "pdf"), ("dot", "dot")):
				    assert d.exportDocument("export.disgram." + key, "BASE/d." + ext, None)
				for key in ("export.annotations.pdf", "export.annotations.text", "export.outline.opml", "export.diagram.project.xml",
				            "export.diagram.project.mpx", "export.diagram.concerto"):
				    assert d.exportDocument(key, "BASE/d." + key, None)
				xsl = '<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"><xsl:template match="/">x</xsl:template></xsl:stylesheet>'
				assert d.exportDocument("export.diagram.xslt", "BASE/d.xslt", {"xslt.string": xsl})
				for f in os.listdir("BASE"):
				    assert os.path.getsize(os.path.join("BASE", f)) > 0 or f.endswith(".text"), f
				assert len(os.listdir("BASE")) == 15
				c = d.importDocument("import.disgram.csv", "BASE/in.csv", {"NewDocument": True, "header.row": True, "title.column": 0})
				assert sorted(x.title for x in c.all) == ["CSV one", "CSV two"]
				assert c.importDocument("import.disgram.csv", "BASE/in.csv", {"NewDocument": False, "header.row": True, "title.column": 0}) == c
				assert len(c.all) == 4
				p = d.importDocument("import.disgram.project", "BASE/d.export.diagram.project.xml", {"NewDocument": True})
				assert "Changed" in [x.title for x in p.all]
				""").replace("BASE", base));
	}

	@Test
	void dialogsPreferencesAndSettings() throws Exception {
		newDocument();
		// The answers go "abc", then "42", "Kim" and null. The alert takes none. "abc" is
		// rejected, so the integer prompt is shown again and "42" answers it. The null leaves the
		// double prompt unanswered, so it returns None. Preferences come back as strings, and
		// unknown keys are left out.
		run("""
				Application.alert("Hello")
				assert Application.requestForInteger("How many?", 3) == 42
				assert Application.requestForString("Name?", "x") == "Kim"
				assert Application.requestForDouble("Rate?", 1.0) is None
				Application.setPreferences("job6", {"gap": 5})
				assert Application.getPreferences("job6", ["gap", "none"]) == {"gap": "5"}
				old = Application.undoLevels
				Application.undoLevels = old + 1
				assert Application.undoLevels == old + 1
				Application.undoLevels = old
				""", "abc", "42", "Kim", null);
		// shown holds, in order, the alert, the first integer prompt, and the repeated prompt that
		// carries the error text.
		assertEquals("Hello", shown.get(0));
		// The rejected "abc" makes the repeated prompt carry the localized error message, two
		// newlines, and then the original question.
		assertEquals(FLRes.r.get("fl.scripting.error.must.be.integer") + "\n\nHow many?", shown.get(2));
	}

	@Test
	void sqlThroughADriverOnTheAddedClassPath() throws Exception {
		newDocument();
		// The path of the jar that holds the H2 driver class on the test class path, in forward
		// slashes so it can be pasted into the script's string literal.
		String jar = new File(org.h2.Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath().replace('\\', '/');
		// The script must raise a zxJDBC.Error naming the bad column in upper case, as H2 reports
		// unquoted identifiers.
		run(("""
				Application.appendClassPath(["JAR"])
				c = Application.createSQLConnection("jdbc:h2:mem:job7", "sa", "", "org.h2.Driver")
				cur = c.cursor()
				cur.execute("create table t(x int)")
				cur.execute("insert into t values (?)", [5])
				cur.execute("select x from t")
				assert cur.fetchone()[0] == 5
				try:
				    cur.execute("select nope from t")
				except Exception, e:
				    error = e
				from com.ziclix.python.sql import zxJDBC
				assert isinstance(error, zxJDBC.Error) and "NOPE" in str(error), error
				c.close()
				""").replace("JAR", jar));
		// The interpreter's class loader must now list a URL ending in the jar's file name, which
		// shows that appendClassPath changed that loader.
		assertTrue(Arrays.stream(((URLClassLoader)ScriptingManager.getManager().getInterpreterClassLoader()).getURLs()).anyMatch(u -> u.getPath().endsWith(new File(jar).getName())));
	}

	@Test
	void versionAndWatermarkOfAnUnregisteredCopy() throws Exception {
		newDocument();
		// A version compared with itself gives 0, and it must compare as greater than "0.1".
		run("""
				assert Application.compareVersion(Application.version) == 0 and Application.compareVersion("0.1") > 0
				assert Application.apiVersion
				assert Application.registered == False and Application.watermark == "full"
				""");
	}

	@Test
	void rulesForAttributesClosedDocumentsAndClassLookup() throws Exception {
		FLDocument doc = newDocument();
		// A second domain, Team, also has a class named "Entity". A lookup by bare name must
		// resolve to Team, while a (domain, class) tuple selects General explicitly, and an
		// unknown domain gives None.
		Domain team = new Domain("Team");
		team.addClass(new EntityClass("Entity", null, false), -1);
		doc.getDomainManager().addDomain(team, -1);
		run("""
				from com.lannetia.app import UnknownAttributeException
				from com.lannetia.app.scripting import ScriptingException
				e = document.addEntityToTarget(None)[0]
				try:
				    document.modifyAttribute([e], "bogus", 1)
				    raise AssertionError("unknown attribute accepted")
				except UnknownAttributeException:
				    pass
				assert document.getEntityClassByName("Entity").domain.name == "Team"
				assert document.getEntityClassByName(("General", "Entity")).domain.name == "General"
				assert document.getEntityClassByName(("Nowhere", "Entity")) is None
				document.leftFooter = "F"
				assert document.leftFooter == "F" and document.leftHeader != "F" and document.chartHeaderTitles is None
				d = Application.newDocument()
				assert d.closeDocument(False)
				try:
				    d.addEntity()
				    raise AssertionError("closed document changed")
				except ScriptingException as x:
				    assert "closed" in x.message
				""");
		// Numbers convert to a boolean by being nonzero and Boolean values pass through, but a
		// string is rejected.
		assertTrue(Document.convertToBoolean(2) && !Document.convertToBoolean(0) && Document.convertToBoolean(Boolean.TRUE));
		assertThrows(ScriptingException.class, () -> Document.convertToBoolean("yes"));
		// A double converts to an integer by truncation, so 2.9 gives 2, while the string "2" is
		// rejected.
		assertEquals(2, Document.convertToInteger(2.9));
		assertThrows(ScriptingException.class, () -> Document.convertToInteger("2"));
	}
}
