/*
 * The window shows each of its documents in its own panning scroll pane next to a domain/class
 * tree, and builds one menu bar whose commands act on whichever document is shown when they are
 * clicked, mostly by calling that document or its controller. Checkboxes and the recent-item
 * submenus are refreshed by runnables kept in mMenuUpdaters, and all of them run whenever any
 * top-level menu opens. Printing builds a Printable that tiles the canvas print frame over a grid
 * of pages, with bands kept free for the header and footer. The dialog helpers return null on
 * cancel, and the commands that use them then stop without changing anything.
 */
package com.lannetia.app;

import com.lannetia.app.export.DiagramXSLExporter;
import com.lannetia.app.export.ExtendedXMLExportSettings;
import com.lannetia.app.importing.CSVImportAttributes;
import com.lannetia.app.importing.DiagramXSLImporter;
import com.lannetia.app.inspectors.UserDefinedAttributeLabelsDialog;
import com.lannetia.app.print.ImagePrintService;
import com.lannetia.app.scripting.ScriptingManager;
import com.lannetia.decisiongraph.DecisionGraphOperatorFamily;
import com.lannetia.display.CanvasComponent;
import com.lannetia.display.GraphComponent;
import com.lannetia.logicgraph.entityclass.Domain;
import com.lannetia.logicgraph.entityclass.EntityClass;
import com.lannetia.logicgraph.operator.VertexOperator;
import com.lorrerel.FuzzyBoolean;
import com.lorrerel.app.AbstractApplication;
import com.lorrerel.app.DocumentWindow;
import com.lorrerel.app.find.FindAttributes;
import com.lorrerel.geom.Rect2i;
import com.lorrerel.graph.EID;
import com.lorrerel.graph.layout.LayoutEngine;
import com.lorrerel.graphics.ColorRGB;
import com.lorrerel.ui.FormPanel;
import com.lorrerel.ui.Platform;
import com.lorrerel.ui.drag.PanningScrollPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * The window of a document (or of several, as tabs): the canvas in a panning scroll pane, the
 * domain/class tree beside it, and a menu bar with one command per user job.
 */
public class FLDocumentWindow extends DocumentWindow<FLApplication, FLDocument, FLDocumentController, PanningScrollPane> {
	/**
	 * Points kept free at the top and at the bottom of each page's imageable area for the header
	 * and footer bands, so the drawing area is shorter by twice this value.
	 */
	private static final int HEADER_FOOTER_SPACE = 16;
	/**
	 * Field initializers run before the constructor body, so the tree already exists when the
	 * constructor puts it into the split pane.
	 */
	private final FLDomainClassTreeControl mTreeControl = new FLDomainClassTreeControl(this);
	private final FLClassOperations mClassOperations = new FLClassOperations(this);
	/**
	 * Filled while createMenuBar runs and read by the menu listeners; the runnables run in the
	 * order they were added, each time any top-level menu is selected.
	 */
	private final List<Runnable> mMenuUpdaters = new ArrayList<Runnable>();

	public FLDocumentWindow() {
		// The content pane's first child moves into the right side of the split, because a Swing
		// component has only one parent; the split then takes its place in the centre.
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(mTreeControl.getTree()), getContentPane().getComponent(0));
		split.setDividerLocation(180);
		getContentPane().add(split, BorderLayout.CENTER);
		// The menu bar is built here, once per window; createMenuBar reads FLApplication.myApp(),
		// so the application must exist before any window is made.
		setJMenuBar(createMenuBar());
		setSize(1000, 700);
		setLocationByPlatform(true);
	}

	@Override
	protected PanningScrollPane createContent(FLDocument doc) {
		// Each document gets its own pane around its current canvas; canvasChanged later swaps the
		// view inside this same pane.
		return new PanningScrollPane(doc.getCanvasComponent());
	}

	@Override
	protected void documentShown(FLDocument doc) {
		// The tree control drops its cached data on every document switch, so that it builds again
		// for the document now shown.
		mTreeControl.deleteCachedData();
		giveFocusToCanvasComponent();
	}

	/** Shows the document's current view (after a switch between graph and chart). */
	void canvasChanged(FLDocument doc) {
		// getContent gives null for a document this window doesn't hold, and then nothing happens.
		PanningScrollPane pane = getContent(doc);
		if (pane != null) {
			// After a mode switch the document may hand back a different canvas component;
			// revalidate and repaint make the pane lay out and draw the new view.
			pane.setViewportView(doc.getCanvasComponent());
			pane.revalidate();
			pane.repaint();
		}
	}

	/** Closes the window's documents; with ask false unsaved changes are dropped without asking. */
	public void performClose(boolean ask) {
		// The loop stops at the first document whose close is declined or fails, so the documents
		// after it stay open.
		for (FLDocument doc : getDocuments())
			if (ask ? !FLApplication.myApp().closeDocument(doc) : !FLApplication.myApp().closeDocumentWithoutSave(doc))
				return;
	}

	public void giveFocusToCanvasComponent() {
		if (getDocument() != null)
			getDocument().getCanvasComponent().requestFocusInWindow();
	}

	/** True when doc is the document the window shows. */
	public boolean isActiveDocument(FLDocument doc) {
		// Identity comparison, so a different document with the same content never counts.
		return getDocument() == doc;
	}

	/** Brings the window to the front showing doc. */
	public void moveToTop(FLDocument doc) {
		// showDocument runs only for a document this window holds that isn't already shown; the
		// window comes to the front in every case.
		if (getDocuments().contains(doc) && getDocument() != doc)
			showDocument(doc);
		toFront();
	}

	/** The graph view of the shown document, used to measure text. */
	public GraphComponent internalGetGraphComponent() {
		return getDocument() != null ? getDocument().getGraphComponent() : null;
	}

	public FLDomainClassTreeControl getDomainClassTreeControl() {
		return mTreeControl;
	}

	public FLClassOperations getClassOperations() {
		return mClassOperations;
	}

	// ---------------------------------------------------------------- printing

	public void print() {
		print(false);
	}

	/**
	 * Prints the diagram with the document's header and footer, at full size over as many pages as
	 * needed, or scaled to one page when fit. Without a print service the pages go to the image
	 * print stand-in.
	 */
	public void print(boolean fit) {
		FLDocument doc = getDocument();
		// The layout is brought up to date first, as the image exports do, so the print frame
		// matches what is on screen.
		doc.layoutIfNeededButFrozen();
		PrinterJob job = PrinterJob.getPrinterJob();
		Printable p = createPrintable(doc, fit);
		try {
			// A job with no print service has no printer to use; the pages then go to
			// ImagePrintService with the default page format and no print dialog.
			if (job.getPrintService() == null) {
				ImagePrintService.print(p, job.defaultPage());
			} else {
				job.setPrintable(p);
				// printDialog returns false when the user cancels, and then nothing is printed.
				if (job.printDialog())
					job.print();
			}
		} catch (PrinterException e) {
			JOptionPane.showMessageDialog(this, FLRes.r.get("fl.print.error") + "\n" + e.getMessage());
		}
	}

	static Printable createPrintable(FLDocument doc, boolean fit) {
		CanvasComponent c = doc.getCanvasComponent();
		// The print system may call this more than once for the same page; each call sets the
		// export print options and the halo flag, and the finally block restores them even for a
		// page that doesn't exist or a drawing that throws.
		return (g, pf, page) -> {
			c.setPrintOptions(CanvasComponent.PRINT_EXPORT);
			com.lorrerel.shape.AbstractShape.setHalosVisible(doc.getPrintShowSelectionHalo());
			try {
				// With the margin of 18 this gives 6, so the frame grows by 6 on every side.
				int m = FLDocumentController.EXPORT_MARGIN / 3; // keeps edge strokes and halos inside the clip
				Rect2i frame = c.getPrintFrame().inset(-m);
				double x = pf.getImageableX(), y = pf.getImageableY() + HEADER_FOOTER_SPACE;
				double w = pf.getImageableWidth(), h = pf.getImageableHeight() - 2 * HEADER_FOOTER_SPACE;
				// Fitting only shrinks, never enlarges, and the max(1, ...) keeps an empty frame
				// from dividing by zero. Example: a frame 1200 wide and 600 high with w 540 and h
				// 688 gives min(0.45, 1.147) = 0.45.
				double scale = fit ? Math.min(1, Math.min(w / Math.max(1, frame.width()), h / Math.max(1, frame.height()))) : 1;
				// Pages per row and per column. Without fit, the same 1200 by 600 frame gives
				// across = ceil(2.22) = 3 and down = ceil(0.87) = 1, so pages 0 to 2 exist and
				// page 3 gets NO_SUCH_PAGE.
				int across = (int) Math.max(1, Math.ceil(frame.width() * scale / w));
				int down = (int) Math.max(1, Math.ceil(frame.height() * scale / h));
				if (page >= across * down)
					return Printable.NO_SUCH_PAGE;
				Graphics2D g2 = (Graphics2D) g.create();
				// The bands are drawn before the clip is set: the header baseline sits 4 points
				// above the bottom of the top band, and the footer baseline 4 points above the
				// bottom of the imageable area.
				drawBand(g2, doc.getHeader(), pf, pf.getImageableY() + HEADER_FOOTER_SPACE - 4);
				drawBand(g2, doc.getFooter(), pf, pf.getImageableY() + pf.getImageableHeight() - 4);
				// Pages are numbered row by row. page % across is the column and page / across the
				// row, so each page shifts the drawing left and up by whole tiles of w by h until
				// its own tile lies in the clip.
				g2.clipRect((int) x, (int) y, (int) w, (int) h);
				g2.translate(x - (page % across) * w, y - (page / across) * h);
				g2.scale(scale, scale);
				// This comes after the scale, so the frame's corner, given in canvas coordinates,
				// lands exactly on the tile origin.
				g2.translate(-frame.xMin(), -frame.yMin());
				c.drawComponentForPrinting(g2);
				g2.dispose();
				return Printable.PAGE_EXISTS;
			} finally {
				c.resetPrintOptions();
				// Halos are always set back to visible afterwards, whatever the document's print
				// setting was.
				com.lorrerel.shape.AbstractShape.setHalosVisible(true);
			}
		};
	}

	/** Draws the left, middle and right texts on one line at that baseline. */
	private static void drawBand(Graphics2D g, String[] texts, PageFormat pf, double baseline) {
		g.setColor(Color.BLACK);
		g.setFont(new Font("SansSerif", Font.PLAIN, 8));
		// Slot i gets x = left + i * (width - textWidth) / 2, so the three texts are left-aligned,
		// centred and right-aligned. With width 540 and a text 100 wide: 0, 220, 440. The array
		// must have at least three entries, and a null entry prints as an empty string.
		for (int i = 0; i < 3; i++) {
			String s = texts[i] == null ? "" : texts[i];
			int width = g.getFontMetrics().stringWidth(s);
			double x = pf.getImageableX() + i * (pf.getImageableWidth() - width) / 2;
			g.drawString(s, (float) x, (float) baseline);
		}
	}

	// ---------------------------------------------------------------- menus

	private static KeyStroke key(int code, boolean shift) {
		// The platform's menu shortcut modifier; shift adds Shift to it, so the same key can have
		// two commands, such as save and save as.
		int mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
		return KeyStroke.getKeyStroke(code, shift ? mask | KeyEvent.SHIFT_DOWN_MASK : mask);
	}

	private JMenu menu(JMenuBar bar, String key) {
		JMenu m = new JMenu(FLRes.r.get(key));
		bar.add(m);
		return m;
	}

	/** A menu item labelled by the text of key (the key itself when the bundle lacks it, as for paths). */
	private void item(JMenu m, String key, KeyStroke ks, Runnable r) {
		JMenuItem i = new JMenuItem(FLRes.r.get(key));
		if (ks != null)
			i.setAccelerator(ks);
		// The runnable runs on the Swing event thread when the item is chosen.
		i.addActionListener(e -> r.run());
		m.add(i);
	}

	/** A command on the shown document; it does nothing while none is shown. */
	private void cmd(JMenu m, String key, KeyStroke ks, Consumer<FLDocument> c) {
		// The document is looked up at click time, not when the menu is built, so one menu bar
		// serves whichever document is shown.
		item(m, key, ks, () -> {
			if (getDocument() != null)
				c.accept(getDocument());
		});
	}

	/** A checkbox bound to a document setting. */
	private void toggle(JMenu m, String key, Predicate<FLDocument> get, BiConsumer<FLDocument, Boolean> set) {
		JCheckBoxMenuItem i = new JCheckBoxMenuItem(FLRes.r.get(key));
		// A click writes the box's new state into the document; the updater below reads it back
		// whenever a menu opens, so the box follows document switches and shows unchecked when no
		// document is shown.
		i.addActionListener(e -> {
			if (getDocument() != null)
				set.accept(getDocument(), i.isSelected());
		});
		mMenuUpdaters.add(() -> i.setSelected(getDocument() != null && get.test(getDocument())));
		m.add(i);
	}

	private JMenuBar createMenuBar() {
		JMenuBar bar = new JMenuBar();
		FLApplication app = FLApplication.myApp();
		JMenu file = menu(bar, "fl.menu.file");
		item(file, "fl.cmd.new", key(KeyEvent.VK_N, false), app::newDocument);
		item(file, "fl.cmd.open", key(KeyEvent.VK_O, false), app::openDefaultDocumentTypesFromFile);
		JMenu recent = new JMenu(FLRes.r.get("fl.cmd.open.recent"));
		file.add(recent);
		// The submenu is rebuilt from the "documents" recent list, which saveDocument adds to, so
		// a save shows up the next time a menu opens.
		mMenuUpdaters.add(() -> {
			recent.removeAll();
			for (String path : app.getSettings().getRecent("documents"))
				item(recent, path, null, () -> app.openDocumentFromFile(path));
		});
		cmd(file, "fl.cmd.close", key(KeyEvent.VK_W, false), d -> app.closeDocument(d));
		file.addSeparator();
		// Save asks for a path only while the document has no file; save as always asks.
		cmd(file, "fl.cmd.save", key(KeyEvent.VK_S, false), d -> d.myDocumentController().saveDocument());
		cmd(file, "fl.cmd.save.as", key(KeyEvent.VK_S, true), d -> d.myDocumentController().saveDocument(true));
		cmd(file, "fl.cmd.save.template", null, d -> d.myDocumentController().saveAsTemplate());
		JMenu export = new JMenu(FLRes.r.get("fl.menu.export"));
		file.add(export);
		cmd(export, "fl.cmd.export.png", null, d -> d.myDocumentController().exportDiagramAsPNG(null, null));
		cmd(export, "fl.cmd.export.jpeg", null, d -> d.myDocumentController().exportDiagramAsJPEG(null, null));
		cmd(export, "fl.cmd.export.svg", null, d -> d.myDocumentController().exportDiagramAsSVG(null, null));
		cmd(export, "fl.cmd.export.pdf", null, d -> d.myDocumentController().exportDiagramAsPDF(null, null));
		cmd(export, "fl.cmd.export.dot", null, d -> d.myDocumentController().exportDiagramAsDOT(null));
		cmd(export, "fl.cmd.export.notes.text", null, d -> d.myDocumentController().exportNotesAsText(null));
		cmd(export, "fl.cmd.export.notes.pdf", null, d -> d.myDocumentController().exportNotesAsPDF(null));
		cmd(export, "fl.cmd.export.opml", null, d -> d.myDocumentController().exportAsOPML(null, null));
		cmd(export, "fl.cmd.export.project.xml", null, d -> d.myDocumentController().exportAsProjectXML(null, null));
		cmd(export, "fl.cmd.export.project.mpx", null, d -> d.myDocumentController().exportAsProjectMPX(null, null));
		cmd(export, "fl.cmd.export.concerto", null, d -> d.myDocumentController().exportAsConcerto(null));
		cmd(export, "fl.cmd.export.xslt", null, d -> {
			// The stylesheet is asked for first; exportDiagram then asks for the output file
			// because it is passed null, and the stylesheet stream closes after the export
			// returns.
			File xsl = askForFile();
			if (xsl != null)
				try (InputStream in = new FileInputStream(xsl)) {
					d.myDocumentController().exportDiagram(new DiagramXSLExporter(in, d, new ExtendedXMLExportSettings()), null);
				} catch (IOException e) {
					JOptionPane.showMessageDialog(this, e.getMessage());
				}
		});
		JMenu imports = new JMenu(FLRes.r.get("fl.menu.import"));
		file.add(imports);
		// The CSV options come before the file dialog; cancelling the options means no file is
		// asked for.
		cmd(imports, "fl.cmd.import.csv", null, d -> {
			CSVImportAttributes a = askCSVOptions();
			if (a != null)
				d.myDocumentController().importDiagramFromCSV(null, a);
		});
		cmd(imports, "fl.cmd.import.project", null, d -> d.myDocumentController().importDiagramFromProject(null, null));
		// A plain item, not a command, so it works with no document shown: the source file is
		// asked for first, then the stylesheet, and cancelling the source skips the second dialog.
		item(imports, "fl.cmd.import.xslt", null, () -> {
			File source = askForFile(), xsl = source == null ? null : askForFile();
			if (xsl != null)
				try (InputStream in = new FileInputStream(xsl)) {
					app.loadFromImporter(new DiagramXSLImporter(in, source));
				} catch (IOException e) {
					JOptionPane.showMessageDialog(this, e.getMessage());
				}
		});
		file.addSeparator();
		cmd(file, "fl.cmd.header.footer", null, this::editHeaderFooter);
		// print reads the window's shown document itself; cmd passes that same document as d, so d
		// goes unused here.
		cmd(file, "fl.cmd.print", key(KeyEvent.VK_P, false), d -> print(false));
		cmd(file, "fl.cmd.print.fit", key(KeyEvent.VK_P, true), d -> print(true));
		file.addSeparator();
		item(file, "fl.cmd.run.script", null, () -> {
			File f = askForFile();
			if (f != null)
				ScriptingManager.getManager().runScript(f);
		});
		JMenu recentScripts = new JMenu(FLRes.r.get("fl.cmd.run.recent.script"));
		file.add(recentScripts);
		mMenuUpdaters.add(() -> {
			recentScripts.removeAll();
			for (String path : app.getSettings().getRecent("scripts"))
				item(recentScripts, path, null, () -> ScriptingManager.getManager().runScript(new File(path)));
		});
		item(file, "fl.cmd.quick.capture", null, app::openEntityQuickCaptureDialog);
		file.addSeparator();
		item(file, "fl.cmd.quit", key(KeyEvent.VK_Q, false), app::quit);

		JMenu edit = menu(bar, "fl.menu.edit");
		cmd(edit, "fl.cmd.undo", key(KeyEvent.VK_Z, false), d -> d.getUndoSystem().undo());
		cmd(edit, "fl.cmd.redo", key(KeyEvent.VK_Z, true), d -> d.getUndoSystem().redo());
		edit.addSeparator();
		cmd(edit, "fl.cmd.cut", key(KeyEvent.VK_X, false), d -> d.setCopysetFromSelection(true));
		cmd(edit, "fl.cmd.copy", key(KeyEvent.VK_C, false), d -> d.setCopysetFromSelection(false));
		cmd(edit, "fl.cmd.paste", key(KeyEvent.VK_V, false), FLDocument::transferCopyset);
		cmd(edit, "fl.cmd.delete", KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), d -> d.deleteGraphSelection(false));
		cmd(edit, "fl.cmd.delete.bridges", KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, KeyEvent.SHIFT_DOWN_MASK), d -> d.deleteGraphSelection(true));
		edit.addSeparator();
		cmd(edit, "fl.cmd.find", key(KeyEvent.VK_F, false), this::find);
		// One checkbox per standard find setting. They edit the application-wide find attributes,
		// so the same state shows in every window, and each updater reads it back with isSet.
		for (FindAttributes.StandardSettings f : FindAttributes.StandardSettings.values()) {
			JCheckBoxMenuItem i = new JCheckBoxMenuItem(FLRes.r.get("fl.find." + f.toAttributeName()));
			FindAttributes atts = app.getFindAttributes();
			i.addActionListener(e -> {
				if (i.isSelected())
					atts.put(f.toAttributeName(), f);
				else
					atts.remove(f.toAttributeName());
			});
			mMenuUpdaters.add(() -> i.setSelected(atts.isSet(f)));
			edit.add(i);
		}
		cmd(edit, "fl.cmd.select.all", key(KeyEvent.VK_A, false), FLDocument::selectAll);
		cmd(edit, "fl.cmd.select.none", key(KeyEvent.VK_A, true), FLDocument::clearSelection);
		cmd(edit, "fl.cmd.select.successors", null, FLDocument::addSuccessorsToSelection);
		cmd(edit, "fl.cmd.select.predecessors", null, FLDocument::addPredecessorsToSelection);
		cmd(edit, "fl.cmd.select.all.successors", null, FLDocument::addAllSuccessorsToSelection);
		cmd(edit, "fl.cmd.select.all.predecessors", null, FLDocument::addAllPredecessorsToSelection);
		cmd(edit, "fl.cmd.select.head", null, FLDocument::addEdgeHeadEntitySelection);
		cmd(edit, "fl.cmd.select.tail", null, FLDocument::addEdgeTailEntitySelection);
		cmd(edit, "fl.cmd.select.paths", null, FLDocument::selectPathsBetweenEntities);
		edit.addSeparator();
		cmd(edit, "fl.cmd.swap", null, FLDocument::swapSelectedElements);
		cmd(edit, "fl.cmd.reverse.edges", null, FLDocument::reverseSelectedEdges);
		cmd(edit, "fl.cmd.swap.back.edges", null, FLDocument::swapSelectedForwardAndBackEdges);
		cmd(edit, "fl.cmd.redact", null, FLDocument::redactSelection);
		cmd(edit, "fl.cmd.redact.all", null, FLDocument::redactAll);

		JMenu entity = menu(bar, "fl.menu.entity");
		// A class selected in the tree becomes the new entity's class; with none selected the
		// document's default is used.
		cmd(entity, "fl.cmd.new.entity", key(KeyEvent.VK_E, false), d -> {
			EntityClass ec = mTreeControl.getSelectedClass();
			if (ec != null)
				d.addEntity(ec, d.isAddEntityAsSuccessor(), true);
			else
				d.addEntity(d.isAddEntityAsSuccessor(), true);
		});
		cmd(entity, "fl.cmd.insert.entity", key(KeyEvent.VK_I, false), d -> d.insertEntity(true));
		cmd(entity, "fl.cmd.group", key(KeyEvent.VK_G, false), FLDocument::groupSelection);
		// Only the groups in the selection are passed; TRUE collapses them and FALSE expands them.
		cmd(entity, "fl.cmd.collapse", null, d -> d.setCollectionGroupsCollapsed(selected(d, d::isGroup), true, Boolean.TRUE, false));
		cmd(entity, "fl.cmd.expand", null, d -> d.setCollectionGroupsCollapsed(selected(d, d::isGroup), true, Boolean.FALSE, false));
		cmd(entity, "fl.cmd.hoist.in", null, FLDocument::setHoistKeyFromSelection);
		cmd(entity, "fl.cmd.hoist.out", null, FLDocument::setHoistKeyToParent);
		cmd(entity, "fl.cmd.hoist.clear", null, FLDocument::clearHoistKey);
		entity.addSeparator();
		cmd(entity, "fl.cmd.class", null, this::chooseClass);
		cmd(entity, "fl.cmd.confidence", null, d -> {
			// Confidence is clamped to 0..1, so 1.5 becomes 1 and -0.2 becomes 0; text that isn't
			// a number gives null, and nothing changes.
			Double v = askNumber("fl.enter.confidence");
			if (v != null)
				d.setCollectionDriversConfidence(selected(d, d::isEntity), true, new FuzzyBoolean(Math.max(0, Math.min(1, v))));
		});
		cmd(entity, "fl.cmd.edge.weight", null, d -> {
			Double v = askNumber("fl.enter.weight");
			// Edge weights are clamped to -1..1, so 2 becomes 1, and only the selected edges
			// change.
			if (v != null)
				d.setCollectionEdgeWeight(selected(d, d::isEdge), true, Math.max(-1, Math.min(1, v)));
		});
		cmd(entity, "fl.cmd.operator", null, d -> {
			// The choice list is the vertex operator family, with the document's default junctor
			// operator preselected; the result goes only to the selected junctors.
			Object op = JOptionPane.showInputDialog(this, FLRes.r.get("fl.choose.operator"), getTitle(), JOptionPane.QUESTION_MESSAGE, null,
					DecisionGraphOperatorFamily.VERTEX_OPERATORS, d.getDefaultJunctorOperator());
			if (op != null)
				d.setCollectionJunctorOperator(selected(d, d::isJunctor), true, (VertexOperator) op);
		});
		cmd(entity, "fl.cmd.color", null, d -> {
			// The chooser opens on light grey; the chosen colour goes only to the selected groups.
			Color c = JColorChooser.showDialog(this, FLRes.r.get("fl.cmd.color"), Color.LIGHT_GRAY);
			if (c != null)
				d.setCollectionGroupsColor(selected(d, d::isGroup), true, new ColorRGB(c));
		});
		entity.addSeparator();
		cmd(entity, "fl.cmd.new.domain", null, d -> mTreeControl.newDomain());
		cmd(entity, "fl.cmd.delete.domain", null, d -> {
			Domain dom = mTreeControl.getSelectedDomain();
			if (dom != null)
				mTreeControl.deleteDomain(dom, true);
		});
		cmd(entity, "fl.cmd.import.domain", null, d -> mClassOperations.importDomain(null));
		cmd(entity, "fl.cmd.save.domains", null, FLDocument::saveDomainsAsDefaults);
		cmd(entity, "fl.cmd.import.symbol", null, d -> {
			// The cast makes the null argument pick the File overload; a symbol that comes back
			// goes to the selected entities only.
			com.lorrerel.symbol.Symbol s = d.importSymbol((File) null);
			if (s != null)
				d.setCollectionElementsSymbol(selected(d, d::isEntity), true, s);
		});

		JMenu view = menu(bar, "fl.menu.view");
		toggle(view, "fl.cmd.show.confidence", FLDocument::isConfidenceVisible, FLDocument::setConfidenceVisible);
		toggle(view, "fl.cmd.show.edge.weights", FLDocument::isEdgeWeightsVisible, FLDocument::setEdgeWeightsVisible);
		toggle(view, "fl.cmd.show.entity.ids", FLDocument::isEntityIDVisible, FLDocument::setEntityIDVisible);
		toggle(view, "fl.cmd.show.note.numbers", FLDocument::isNoteNumbersVisible, FLDocument::setNoteNumbersVisible);
		toggle(view, "fl.cmd.show.edge.notes", FLDocument::isEdgeAnnotationVisible, FLDocument::setEdgeAnnotationVisible);
		toggle(view, "fl.cmd.show.project", FLDocument::isProjectManagementVisible, FLDocument::setProjectManagementVisible);
		toggle(view, "fl.cmd.add.as.successor", FLDocument::isAddEntityAsSuccessor, FLDocument::setAddEntityAsSuccessor);
		JMenu orientation = new JMenu(FLRes.r.get("fl.cmd.orientation"));
		view.add(orientation);
		// Each orientation constant gets an item whose key is built from its name in lower case;
		// every lambda captures its own loop value.
		for (LayoutEngine.Orientation o : LayoutEngine.Orientation.values())
			cmd(orientation, "fl.orientation." + o.name().toLowerCase(), null, d -> d.setOrientation(o));
		view.addSeparator();
		cmd(view, "fl.cmd.graph", null, d -> d.myDocumentController().setCanvasMode("graph"));
		cmd(view, "fl.cmd.chart", null, d -> d.myDocumentController().setCanvasMode("chart"));

		JMenu format = menu(bar, "fl.menu.format");
		cmd(format, "fl.cmd.element.text", null, d -> new ElementTextRenderingDialog(this, d).setVisible(true));
		cmd(format, "fl.cmd.uda.labels", null, this::editUDALabels);

		JMenu help = menu(bar, "fl.menu.help");
		item(help, "fl.cmd.register", null, () -> AbstractApplication.app().showLicenseDialog(false));

		// The listener is added to every top-level menu after all of them are built, and opening
		// any one runs every updater, not only that menu's.
		for (int i = 0; i < bar.getMenuCount(); i++)
			bar.getMenu(i).addMenuListener(new MenuListener() {
				@Override
				public void menuSelected(MenuEvent e) {
					for (Runnable r : mMenuUpdaters)
						r.run();
				}

				@Override
				public void menuDeselected(MenuEvent e) {
				}

				@Override
				public void menuCanceled(MenuEvent e) {
				}
			});
		return bar;
	}

	/** Asks for a file to read; null on cancel. */
	private File askForFile() {
		// Opens in the application's import path; used for scripts and for both XSLT dialogs.
		return Platform.getPlatform().getFileOpener(getRootPane(), FLApplication.myApp().getImportPath()).askForLoadFile(getRootPane());
	}

	/** Asks for the CSV import options (column numbers from 1, 0 for none); null on cancel. */
	CSVImportAttributes askCSVOptions() {
		// Spinners take 0 to 999, where 0 means no column; only the title column starts at 1.
		FormPanel form = new FormPanel(true, 6, 4);
		JCheckBox header = new JCheckBox(), newDocument = new JCheckBox("", true);
		form.addWidget(FLRes.r.get("fl.csv.header.row"), header);
		String[] columns = { "title", "class", "annotation", "connections" };
		JSpinner[] spinners = new JSpinner[columns.length];
		for (int i = 0; i < columns.length; i++)
			form.addWidget(FLRes.r.get("fl.csv." + columns[i] + ".column"), spinners[i] = new JSpinner(new SpinnerNumberModel(i == 0 ? 1 : 0, 0, 999, 1)));
		String[][] choices = { { "connections.type", "predecessors", "successors" }, { "row.index", "1", "0" },
				{ "separator", "commas", "semicolons", "tabs", "spaces" } };
		List<JComboBox<String>> boxes = new ArrayList<JComboBox<String>>();
		for (String[] c : choices) {
			JComboBox<String> box = new JComboBox<String>();
			// Entry 0 of each row is the attribute name, so items start at 1; the labels come from
			// the bundle, falling back to the raw token.
			for (int i = 1; i < c.length; i++)
				box.addItem(FLRes.r.getString("fl.csv." + c[i], c[i]));
			boxes.add(box);
			form.addWidget(FLRes.r.get("fl.csv." + c[0]), box);
		}
		form.addWidget(FLRes.r.get("fl.csv.new.document"), newDocument);
		if (JOptionPane.showConfirmDialog(this, form, FLRes.r.get("fl.csv.options"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION)
			return null;
		CSVImportAttributes a = new CSVImportAttributes();
		a.put("header.row", header.isSelected());
		a.put("new.document", newDocument.isSelected());
		for (int i = 0; i < columns.length; i++)
			a.put(columns[i] + ".column", spinners[i].getValue());
		for (int i = 0; i < choices.length; i++)
			a.put(choices[i][0], choices[i][boxes.get(i).getSelectedIndex() + 1]);
		return a;
	}

	/**
	 * Keeps only the selection members that pass kind; a selection of two entities and one edge
	 * filtered with isEdge gives a set of one edge.
	 */
	private static Set<EID> selected(FLDocument d, Predicate<EID> kind) {
		Set<EID> s = new HashSet<EID>();
		for (EID e : d.selection())
			if (kind.test(e))
				s.add(e);
		return s;
	}

	private Double askNumber(String key) {
		String s = JOptionPane.showInputDialog(this, FLRes.r.get(key));
		try {
			// The input is trimmed, so " 0.5 " gives 0.5; cancel and text that doesn't parse both
			// give null.
			return s == null ? null : Double.valueOf(s.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private void chooseClass(FLDocument d) {
		List<EntityClass> classes = new ArrayList<EntityClass>();
		// Lists every class of every domain and preselects the class chosen in the tree; the class
		// picked is set on the selected entities only.
		for (Domain dom : d.getDomainManager().domains())
			for (EntityClass ec : dom.classes())
				classes.add(ec);
		Object ec = JOptionPane.showInputDialog(this, FLRes.r.get("fl.choose.class"), getTitle(), JOptionPane.QUESTION_MESSAGE, null,
				classes.toArray(), mTreeControl.getSelectedClass());
		if (ec != null)
			d.setCollectionEntityClass(selected(d, d::isEntity), true, (EntityClass) ec);
	}

	private void find(FLDocument d) {
		String text = JOptionPane.showInputDialog(this, FLRes.r.get("fl.find.text"));
		if (text == null)
			return;
		Vector<?> found = d.find(text, FLApplication.myApp().getFindAttributes());
		Set<EID> s = new HashSet<EID>();
		// A null result counts as no match, so the selection becomes empty.
		if (found != null)
			for (Object o : found)
				s.add((EID) o);
		d.setSelection(s);
	}

	/** Edits the header and footer as "left|middle|right" lines. */
	private void editHeaderFooter(FLDocument d) {
		String[] keys = { "fl.header", "fl.footer" };
		for (int k = 0; k < 2; k++) {
			String[] cur = k == 0 ? d.getHeader() : d.getFooter();
			// The current three texts are shown joined by "|", so {"A", "", "C"} appears as
			// "A||C".
			String s = JOptionPane.showInputDialog(this, FLRes.r.get("fl.header.footer.prompt") + " " + FLRes.r.get(keys[k]), String.join("|", cur));
			// Cancelling the header prompt skips the footer; cancelling the footer keeps header
			// changes already made.
			if (s == null)
				return;
			// The -1 keeps trailing empty parts, and missing parts are padded with ""; parts after
			// the third are ignored, so "a|b|c|d" drops d.
			String[] p = s.split("\\|", -1);
			for (int i = 0; i < 3; i++) {
				String v = i < p.length ? p[i] : "";
				if (k == 0)
					d.setHeader(i, v);
				else
					d.setFooter(i, v);
			}
		}
	}

	/** Opens the label dialog; when it reports "changed", its data is stored in the document. */
	void editUDALabels(FLDocument d) {
		// The one-element array lets the listener refer to the dialog made in the same statement;
		// it is filled before the dialog becomes visible.
		UserDefinedAttributeLabelsDialog[] dialog = new UserDefinedAttributeLabelsDialog[1];
		dialog[0] = new UserDefinedAttributeLabelsDialog(this, d, e -> {
			if ("changed".equals(e.getActionCommand()))
				d.setUDALabelData(dialog[0].getData());
		});
		dialog[0].setVisible(true);
	}
}
