/*
 * Checks FLDocument's search flags, custom symbol import and the XML save and open round trip of a
 * whole document. Each test starts from a new FLDocument field and adds elements with
 * FLDocumentTest's add helper. The find helper turns a list of settings into a FindAttributes and
 * returns the hits as a set, so order does not matter. The static reopen helper writes the
 * document to an in-memory DOM and builds a second FLDocument from it, so the writer and reader
 * are tested together without a file.
 */
package com.lannetia.app;

import static com.lannetia.app.FLDocumentTest.add;
import static com.lannetia.app.FLDocumentTest.set;
import static org.junit.jupiter.api.Assertions.*;

import com.lannetia.display.GraphFontSpec;
import com.lorrerel.app.find.FindAttributes;
import com.lorrerel.graph.EID;
import com.lorrerel.graph.layout.LayoutEngine;
import com.lorrerel.symbol.Symbol;

import java.awt.Font;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

/** Find with its flags, custom symbols, and the save/open round trip of a document. */
class FLFindAndSaveTest {
	final FLDocument doc = new FLDocument();

	/**
	 * Each setting is stored under its own attribute name, so passing no settings runs the default
	 * search. The hits are copied into a Set, so duplicates collapse and order is ignored.
	 */
	Set<EID> find(String text, FindAttributes.Setting... flags) {
		FindAttributes atts = new FindAttributes();
		for (FindAttributes.Setting s : flags)
			atts.put(s.toAttributeName(), s);
		return Set.copyOf(doc.find(text, atts));
	}

	@Test
	void findFlagCombinations() {
		// The three titles separate the flags: "Alpha beta" has Alpha as a capitalised whole word,
		// "alphabet" has it only lowercase inside a longer word, and "Gamma" can match only
		// through its annotation or attribute.
		EID words = add(doc, "Alpha beta"), joined = add(doc, "alphabet"), other = add(doc, "Gamma");
		doc.setAnnotationForElement(other, "see beta");
		doc.setCollectionUserDefinedAttribute(set(joined), "user.owner", "Beta team");
		// With no flags the match ignores case and accepts substrings, so both titles hit.
		assertEquals(set(words, joined), find("alpha"));
		assertEquals(set(joined), find("alpha", FindAttributes.StandardSettings.CASE_SENSITIVE));
		assertEquals(set(words), find("alpha", FindAttributes.StandardSettings.WHOLE_WORDS_ONLY));
		// Both titles would fail this case-sensitive whole-word search for "Alpha" anyway except
		// "Alpha beta", so the empty result shows that titles were left out of the search.
		assertEquals(Set.of(), find("Alpha", FindAttributes.StandardSettings.CASE_SENSITIVE, FindAttributes.StandardSettings.WHOLE_WORDS_ONLY,
				FLFind.FLFindSettings.SEARCH_ANNOTATIONS), "only the searched fields count once a field is chosen");
		// "Alpha beta" matches by title and "Gamma" through its annotation "see beta"; the "Beta
		// team" attribute value on "alphabet" is not searched with these flags.
		assertEquals(set(words, other), find("beta", FLFind.FLFindSettings.SEARCH_TITLES, FLFind.FLFindSettings.SEARCH_ANNOTATIONS,
				FindAttributes.StandardSettings.WHOLE_WORDS_ONLY));
		assertEquals(set(joined), find("owner", FLFind.FLFindSettings.SEARCH_UDA_NAMES));
		assertEquals(set(joined), find("team", FLFind.FLFindSettings.SEARCH_UDA_VALUES));
		// The entity ID search matches the element's type ID written as decimal text.
		assertEquals(set(other), find(Integer.toString(doc.typeIDForElement(other)), FLFind.FLFindSettings.SEARCH_ENTITYID));

		doc.setSelection(other);
		doc.groupSelection();
		// groupSelection leaves the new group selected, so the first selected element is the group
		// itself.
		EID group = doc.selection().iterator().next();
		doc.toggleGroupCollapsed(group, false);
		// Once collapsed, the grouped element is not found by default; SELECT_COLLAPSED_GROUPS
		// returns the enclosing group in its place.
		assertEquals(Set.of(), find("Gamma"));
		assertEquals(set(group), find("Gamma", FLFind.FLFindSettings.SELECT_COLLAPSED_GROUPS));
	}

	@Test
	void importedSymbolIsUsedAndSaved(@TempDir Path dir) throws Exception {
		File png = dir.resolve("s.png").toFile();
		// A 20x10 image is written so that the import has a real, non-square picture to crop.
		ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", png);
		// A missing file gives null rather than an exception.
		assertNull(doc.importSymbol(dir.resolve("missing.png").toFile(), null));
		// The rectangle crops a 10x10 square from the left part of the image.
		Symbol s = doc.importSymbol(png, new Rectangle(0, 0, 10, 10));
		assertTrue(doc.getSymbolManager().isCustomID(s.getID()));
		EID a = add(doc, "A");
		doc.setCollectionElementsSymbol(set(a), true, s);
		assertEquals(s, doc.inheritedSymbolForElement(a));
		assertTrue(doc.symbolInUse(s));
		// The custom symbol must be saved with the document and registered again as custom when
		// the copy is loaded.
		FLDocument copy = reopen(doc);
		Symbol back = copy.inheritedSymbolForElement(a);
		assertTrue(copy.getSymbolManager().isCustomID(back.getID()));
		assertEquals(1.0, back.getSize(1).dx, 1e-9, "the cropped square image came back");
		// Removing the symbol unregisters its custom ID, and the element that used it falls back
		// to a different symbol.
		doc.removeSymbols(new Vector<Symbol>(List.of(s)));
		assertFalse(doc.getSymbolManager().isCustomID(s.getID()));
		assertNotEquals(s, doc.inheritedSymbolForElement(a));
	}

	/**
	 * toElement writes the whole document under a new DOM root, and the Element constructor reads
	 * it back.
	 */
	static FLDocument reopen(FLDocument d) throws Exception {
		Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		xml.appendChild(d.toElement(xml));
		return new FLDocument(xml.getDocumentElement());
	}

	@Test
	void saveAndOpenRoundTripOfEverySetting() throws Exception {
		EID a = add(doc, "A");
		// addEntity leaves the new entity selected, which is how b is found.
		doc.addEntity(true, true);
		EID b = doc.selection().iterator().next();
		doc.setTitle("T");
		doc.setAuthor("Au");
		doc.setComments("C");
		doc.setKeywords("K");
		doc.setEdgeWeightsVisible(true);
		doc.setConfidenceVisible(false);
		doc.setNoteNumbersVisible(false);
		doc.setEdgeAnnotationVisible(false);
		doc.setEntityIDVisible(true);
		doc.setAddEntityAsSuccessor(false);
		doc.setProjectManagementVisible(true);
		doc.setLayoutIncrementally(false);
		doc.setAnnotationsToBrowse(true);
		doc.setPrintShowSelectionHalo(true);
		doc.setOrientation(LayoutEngine.Orientation.TOP_TO_BOTTOM);
		doc.setBias(LayoutEngine.Bias.END);
		doc.setGraphCompactness(0.8);
		doc.setZoomFraction(1.5);
		doc.setChartZoomFraction(0.5);
		GraphFontSpec f1 = new GraphFontSpec("Serif", Font.BOLD, 14), f2 = new GraphFontSpec("Dialog", Font.ITALIC, 9);
		// The assertions below show the order of these arguments: entity title font, entity class
		// font, title width, group title font and default note font.
		doc.setElementTextAttributes(f1, f2, 3.5, f2, f1);
		for (int i = 0; i < 3; i++) {
			doc.setHeader(i, "h" + i);
			doc.setFooter(i, "f" + i);
		}
		HashMap<String, Integer> labels = new HashMap<String, Integer>();
		labels.put("cost", 9);
		doc.setUDALabelData(labels);
		doc.setCanvasMode(FLDocument.CHART_MODE);
		doc.setGraphUserDefinedAttribute("user.owner", "me");

		FLDocument c = reopen(doc);
		assertEquals(List.of("T", "Au", "C", "K"), List.of(c.getTitle(), c.getAuthor(), c.getComments(), c.getKeywords()));
		// The expected booleans follow the same order as the setters above.
		assertEquals(List.of(true, false, false, false, true, false, true, false, true, true),
				List.of(c.isEdgeWeightsVisible(), c.isConfidenceVisible(), c.isNoteNumbersVisible(), c.isEdgeAnnotationVisible(),
						c.isEntityIDVisible(), c.isAddEntityAsSuccessor(), c.isProjectManagementVisible(), c.isLayoutIncrementally(),
						c.isAnnotationsSetToBrowse(), c.getPrintShowSelectionHalo()));
		assertEquals(LayoutEngine.Orientation.TOP_TO_BOTTOM, c.getOrientation());
		assertEquals(LayoutEngine.Bias.END, c.getBias());
		assertEquals(List.of(0.8, 1.5, 0.5, 3.5), List.of(c.graphCompactness, c.getZoomFraction(), c.getChartZoomFraction(), c.getTitleWidth()));
		assertEquals(List.of(f1, f2, f2, f1), List.of(c.getEntityTitleFont(), c.getEntityClassFont(), c.getGroupTitleFont(), c.getDefaultNoteFont()));
		assertArrayEquals(new String[] { "h0", "h1", "h2" }, c.getHeader());
		assertArrayEquals(new String[] { "f0", "f1", "f2" }, c.getFooter());
		assertEquals(labels, c.getUDALabelData());
		assertEquals(FLDocument.CHART_MODE, c.getCanvasMode());
		assertEquals("me", c.getGraphUserDefinedAttribute("user.owner"));
		assertEquals("A", c.titleForElement(a));
		// The classes are compared by UUID because the reopened document holds its own class
		// objects.
		assertEquals(c.getDomainManager().defaultEntityClass().getUUID(), c.getEntityClass(b).getUUID());
		assertTrue(c.graph().edges().iterator().hasNext());
		// A freshly loaded document is unmodified, while the original keeps the modified state
		// from all the setters.
		assertFalse(c.isModified());
		assertTrue(doc.isModified());
	}
}
