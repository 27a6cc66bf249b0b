/*
 * Drives document-window features through their Swing dialogs and controls: the tab bar, the
 * element text dialog, user-defined attribute labels, the domain class tree, domain import, CSV
 * import options and printing. Windows are shown and closed on the event thread. When a command
 * blocks behind a modal dialog, a helper thread waits for the dialog, sets its controls and clicks
 * OK, and the main thread joins it. The temporary folder holds the imported domain file and the
 * printed pages.
 */
package com.lannetia.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lannetia.app.inspectors.UserDefinedAttributeLabelsDialog;
import com.lannetia.logicgraph.entityclass.Domain;
import com.lannetia.logicgraph.entityclass.DomainManager;
import com.lannetia.logicgraph.entityclass.EntityClass;
import com.lorrerel.app.AppRes;
import com.lorrerel.app.RSlider;
import com.lorrerel.symbol.FlowchartSymbolGenerator;
import com.lorrerel.symbol.Symbol;

import java.awt.image.BufferedImage;
import java.awt.print.PrinterJob;
import java.io.File;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FLDocumentWindowTest {
	@TempDir
	File dir;

	private static FLDocument shownDiagram() throws Exception {
		FLDocument doc = AppFixture.diagram();
		// Window-level commands below need the document shown in a window.
		SwingUtilities.invokeAndWait(() -> AppFixture.app().showDocument(doc));
		return doc;
	}

	private static void close(FLDocument doc) throws Exception {
		// Closing on the event thread keeps the next test from finding this window.
		SwingUtilities.invokeAndWait(() -> doc.myDocumentController().myWindow().performClose(false));
	}

	@Test
	void tabBarIsLaidOutWhenASecondDocumentOpensInTheWindow() throws Exception {
		FLApplication app = AppFixture.app();
		// With TAB the second new document opens as a tab of the first window; the option goes
		// back to WINDOW at once so later tests open separate windows.
		app.getSettings().setOpenDocumentOption(com.lorrerel.app.TabbedDocumentOption.TAB);
		FLDocument[] docs = new FLDocument[2];
		SwingUtilities.invokeAndWait(() -> (docs[0] = (FLDocument) app.newDocument()).addEntity(false, true));
		SwingUtilities.invokeAndWait(() -> docs[1] = (FLDocument) app.newDocument());
		app.getSettings().setOpenDocumentOption(com.lorrerel.app.TabbedDocumentOption.WINDOW);
		// The height is read on the event thread so the tab bar's layout is already done.
		SwingUtilities.invokeAndWait(() -> assertTrue(docs[1].myDocumentController().myWindow().getTabBar().getHeight() > 0));
		close(docs[1]);
	}

	@Test
	void elementTextApplyChangesTheWidthUndoAndResetRestore() throws Exception {
		FLDocument doc = AppFixture.diagram();
		double before = doc.getTitleWidth();
		ElementTextRenderingDialog[] dialog = new ElementTextRenderingDialog[1];
		SwingUtilities.invokeAndWait(() -> dialog[0] = new ElementTextRenderingDialog(null, doc));
		ElementTextRenderingDialog d = dialog[0];
		RSlider slider = AppFixture.find(d, RSlider.class, s -> true);
		// Apply after moving the slider sets the width to 5.0; reset and apply restore a new
		// document's width, and one undo returns to 5.0, so each apply is its own undo step.
		SwingUtilities.invokeAndWait(() -> slider.setDoubleValue(5.0));
		AppFixture.click(d, FLRes.r.get("fl.apply"));
		assertEquals(5.0, doc.getTitleWidth(), 1e-9);
		AppFixture.click(d, FLRes.r.get("fl.reset.to.default"));
		AppFixture.click(d, FLRes.r.get("fl.apply"));
		assertEquals(before, doc.getTitleWidth(), 1e-9); // the reset value is a new document's width
		doc.getUndoSystem().undo();
		assertEquals(5.0, doc.getTitleWidth(), 1e-9);
		SwingUtilities.invokeAndWait(d::dispose);
	}

	@Test
	void udaLabelsCommandStoresTheCheckedKindsAsBitMask() throws Exception {
		FLDocument doc = shownDiagram();
		SwingUtilities.invokeAndWait(() -> {
			doc.selectAll();
			doc.setCollectionUserDefinedAttribute(doc.selection(), "user.cost", 5);
		});
		Thread user = new Thread(() -> {
			try {
				UserDefinedAttributeLabelsDialog d = AppFixture.await(UserDefinedAttributeLabelsDialog.class);
				JTable t = AppFixture.find(d, JTable.class, x -> true);
				SwingUtilities.invokeAndWait(() -> {
					// The test expects the checked columns 1 and 4 of the first row to give bits 1
					// and 8, mask 9, stored under cost without the user. prefix.
					t.setValueAt(Boolean.TRUE, 0, 1);
					t.setValueAt(Boolean.TRUE, 0, 4);
				});
				AppFixture.click(d, AppRes.r.get("app.ok"));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		user.start();
		// editUDALabels returns only after the dialog closes, which is why the helper thread was
		// started first.
		SwingUtilities.invokeAndWait(() -> doc.myDocumentController().myWindow().editUDALabels(doc));
		user.join();
		HashMap<String, Integer> expected = new HashMap<String, Integer>();
		expected.put("cost", 1 | 8);
		assertEquals(expected, doc.getUDALabelData());
		close(doc);
	}

	@Test
	void udaLabelsDialogReportsNothingWhenUnchanged() throws Exception {
		FLDocument doc = AppFixture.diagram();
		doc.selectAll();
		doc.setCollectionUserDefinedAttribute(doc.selection(), "user.owner", "me");
		AtomicInteger events = new AtomicInteger();
		UserDefinedAttributeLabelsDialog[] dialog = new UserDefinedAttributeLabelsDialog[1];
		// The listener counts change events; pressing OK without touching a cell must fire none.
		SwingUtilities.invokeAndWait(() -> dialog[0] = new UserDefinedAttributeLabelsDialog((java.awt.Frame) null, doc, e -> events.incrementAndGet()));
		UserDefinedAttributeLabelsDialog d = dialog[0];
		AppFixture.click(d, AppRes.r.get("app.ok"));
		assertEquals(0, events.get());
		SwingUtilities.invokeAndWait(d::dispose);
	}

	@Test
	void domainTreeShowsClassTooltipsMakesEntitiesOfTheChosenClassAndDeletesNewDomains() throws Exception {
		FLDocument doc = shownDiagram();
		FLDocumentWindow w = doc.myDocumentController().myWindow();
		SwingUtilities.invokeAndWait(() -> {
			FLDomainClassTreeControl tc = w.getDomainClassTreeControl();
			com.lannetia.logicgraph.entityclass.Domain dom = tc.newDomain();
			com.lannetia.logicgraph.entityclass.EntityClass ec = new com.lannetia.logicgraph.entityclass.EntityClass("Risk", java.util.UUID.randomUUID(), false);
			dom.addClass(ec, -1);
			// Cached tree data is dropped after the class was added directly to the domain, before
			// selecting it in the tree.
			tc.deleteCachedData();
			tc.setSelectedClass(ec);
			javax.swing.JTree tree = tc.getTree();
			java.awt.Rectangle r = tree.getPathBounds(tree.getSelectionPath());
			// Tooltips need the tree registered with the shared ToolTipManager, and the text at a
			// point inside the selected row must name the class.
			assertTrue(java.util.Arrays.asList(tree.getMouseListeners()).contains(javax.swing.ToolTipManager.sharedInstance()));
			assertTrue(tree.getToolTipText(new java.awt.event.MouseEvent(tree, 0, 0, 0, r.x + 2, r.y + 2, 0, false)).contains("Risk"));
			doc.clearSelection();
			// With nothing selected, one click on the class row makes a new entity of that class
			// and selects it.
			tree.dispatchEvent(new java.awt.event.MouseEvent(tree, java.awt.event.MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 2, r.y + 2, 1, false));
			assertEquals(ec, doc.getEntityClass(doc.selection().iterator().next()));
			tc.deleteDomain(dom, false);
			assertEquals(null, doc.getDomainManager().domainForName(dom.getName()));
		});
		close(doc);
	}

	@Test
	void importedDomainClassesKeepTheirBuiltInSymbols() throws Exception {
		FLDocument doc = shownDiagram();
		DomainManager file = new DomainManager();
		Domain shapes = new Domain("Shapes");
		EntityClass step = new EntityClass("Step", UUID.randomUUID(), false);
		Symbol hexagon = new Symbol(FlowchartSymbolGenerator.getInstance(), "hexagon");
		step.setSymbol(hexagon);
		shapes.addClass(step, -1);
		file.addDomain(shapes, -1);
		File f = new File(dir, "shapes.xlogicd");
		// The domain manager is written as XML by a default Transformer, so importing must read
		// the hexagon symbol back equal to the original.
		TransformerFactory.newInstance().newTransformer().transform(
				new DOMSource(file.toElement(DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument())), new StreamResult(f));
		SwingUtilities.invokeAndWait(() -> doc.myDocumentController().myWindow().getClassOperations().importDomain(f));
		assertEquals(hexagon, doc.getDomainManager().domainForName("Shapes").classes().iterator().next().getSymbol());
		close(doc);
	}

	@Test
	void csvImportCommandAsksForTheOptions() throws Exception {
		FLDocument doc = shownDiagram();
		Thread user = new Thread(() -> {
			try {
				javax.swing.JDialog d = AppFixture.await(javax.swing.JDialog.class);
				SwingUtilities.invokeAndWait(() -> {
					AppFixture.find(d, javax.swing.JCheckBox.class, x -> true).setSelected(true);
					// Among the spinners only the one still at 0 is set to 2.
					AppFixture.find(d, javax.swing.JSpinner.class, x -> (Integer) x.getValue() == 0).setValue(2);
					AppFixture.find(d, javax.swing.JComboBox.class, x -> true).setSelectedIndex(1);
				});
				// OK is found by Swing's option pane button text.
				AppFixture.click(d, javax.swing.UIManager.getString("OptionPane.okButtonText"));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		user.start();
		com.lannetia.app.importing.CSVImportAttributes[] a = new com.lannetia.app.importing.CSVImportAttributes[1];
		SwingUtilities.invokeAndWait(() -> a[0] = doc.myDocumentController().myWindow().askCSVOptions());
		user.join();
		assertTrue(a[0].hasHeaderRow() && a[0].connectsSuccessors() && a[0].isNewDocument());
		assertEquals(1, a[0].column("class.column"));
		close(doc);
	}

	@Test
	void printSendsPagesWithHeaderToThePrintStandIn() throws Exception {
		// Runs only when no print service exists; the property sends the printed pages, read back
		// as page-1.png, to the temporary folder and is cleared in finally.
		Assumptions.assumeTrue(PrinterJob.getPrinterJob().getPrintService() == null);
		System.setProperty("lannetia.print.dir", dir.getPath());
		try {
			FLDocument doc = shownDiagram();
			SwingUtilities.invokeAndWait(() -> {
				doc.setHeader(1, "HEADER TEXT");
				doc.selectAll();
				doc.myDocumentController().myWindow().print(true);
			});
			BufferedImage page = ImageIO.read(new File(dir, "page-1.png"));
			// dark counts pixels in the top 90 rows with blue below 128, showing the header
			// printed; halo counts pixels whose blue exceeds red by more than 40, so 0x3050A0 has
			// 160 minus 48, 112, and counts, and zero halo means the selection was not drawn.
			int dark = 0, halo = 0;
			for (int y = 0; y < page.getHeight(); y++)
				for (int x = 0; x < page.getWidth(); x++) {
					int rgb = page.getRGB(x, y);
					if (y < 90 && (rgb & 0xff) < 128)
						dark++;
					if ((rgb & 0xff) - (rgb >> 16 & 0xff) > 40)
						halo++;
				}
			assertTrue(dark > 0);
			assertEquals(0, halo, "the selection halo prints only when the document asks for it");
			assertNotEquals(0, page.getWidth());
			close(doc);
		} finally {
			System.clearProperty("lannetia.print.dir");
		}
	}
}
