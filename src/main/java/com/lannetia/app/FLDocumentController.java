package com.lannetia.app;

import com.lannetia.app.export.DiagramJPEGExporter;
import com.lannetia.app.export.DiagramPNGExporter;
import com.lannetia.app.export.DiagramSVGExporter;
import com.lannetia.app.export.Exporter;
import com.lannetia.app.export.GraphExports;
import com.lannetia.app.export.ImageExportAttributes;
import com.lannetia.app.export.MSProjectExportAttributes;
import com.lannetia.app.export.NotesExports;
import com.lannetia.app.export.OPMLExportAttributes;
import com.lannetia.app.export.ProjectExports;
import com.lannetia.app.importing.CSVImportAttributes;
import com.lannetia.app.importing.CSVImporter;
import com.lannetia.app.importing.DiagramImportAttributes;
import com.lannetia.app.importing.ProjectImporter;
import com.lannetia.display.CanvasComponent;
import com.lannetia.display.GraphTextViewer;
import com.lorrerel.LazyOpenOutputStream;
import com.lorrerel.app.AbstractApplication;
import com.lorrerel.app.DocumentController;
import com.lorrerel.geom.Delta2i;
import com.lorrerel.geom.Rect2i;
import com.lorrerel.shape.AbstractShape;
import com.lorrerel.ui.Platform;
import com.lorrerel.ui.filedialog.RFileDialog;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;

import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

import com.lowagie.text.pdf.PdfWriter;

/**
 * The file side of one document: save, save as, templates, the file path, exports and imports.
 */
public class FLDocumentController extends DocumentController {
	/** Margin around the print frame in image exports, on each side. */
	public static final int EXPORT_MARGIN = 18;

	public FLDocumentController(FLDocument document) {
		super(document);
	}

	public FLDocument getDocument() {
		return (FLDocument) mDocument;
	}

	/** The window showing the document, or null. */
	public FLDocumentWindow myWindow() {
		return (FLDocumentWindow) anyDocumentWindow();
	}

	/** The document's file path, or null while untitled. */
	public String getFilePath() {
		File f = mDocument.getFile();
		return f == null ? null : f.getPath();
	}

	private JRootPane rootPane() {
		return myWindow() != null ? myWindow().getRootPane() : null;
	}

	/** Asks for a file to write with that extension (added when missing); null on cancel. */
	File askForSaveFile(String ext) {
		// The dialog starts in the document's own folder, else the last export folder, else the
		// user's home folder.
		String dir = mDocument.getFile() != null ? mDocument.getFile().getParent() : getDocument().getExportPath();
		RFileDialog d = Platform.getPlatform().getFileSaver(rootPane(), dir != null ? dir : System.getProperty("user.home"));
		// Only the last extension is cut from the suggested name, e.g. "plan.old.txt" with ".png"
		// suggests "plan.old.png".
		d.setSaveFile(new File(mDocument.getDisplayName().replaceFirst("\\.[^.]*$", "") + ext));
		File f = d.askForSaveFile(rootPane());
		// The test ignores case, so "A.PNG" is kept for ".png". Any other ending gets the
		// extension appended, e.g. "a.jpeg" for ".jpg" becomes "a.jpeg.jpg". With "" every name
		// passes unchanged.
		if (f != null && !f.getName().toLowerCase().endsWith(ext))
			f = new File(f.getPath() + ext);
		return f;
	}

	private void showError(String key, File f, Exception e) {
		// The bundle text gets the file name as {0}; the exception message, when there is one,
		// goes on a second line.
		JOptionPane.showMessageDialog(rootPane(), MessageFormat.format(FLRes.r.get(key), f.getName()) + (e != null ? "\n" + e.getMessage() : ""));
	}

	public boolean saveDocument() {
		// An untitled document always asks for a path.
		return saveDocument(mDocument.getFile() == null);
	}

	public boolean saveDocument(boolean askForPath) {
		File f = askForPath ? askForSaveFile(FLApplication.DOCUMENT_EXT) : mDocument.getFile();
		return f != null && saveDocument(getDocument(), f.getPath());
	}

	/** Writes doc to path, which becomes its file; the modified marker clears. */
	public boolean saveDocument(FLDocument doc, String path) {
		// Made absolute so the stored file and the recent list do not depend on the working
		// directory.
		File f = new File(path).getAbsoluteFile();
		// On failure the document keeps its old file and its modified marker.
		if (!write(doc, f))
			return false;
		doc.setFile(f);
		doc.setModified(false);
		FLSettings s = FLApplication.myApp().getSettings();
		// The recent list is capped at the maximum from the settings.
		s.addRecent("documents", f.getPath(), s.getMaxRecentDocuments());
		return true;
	}

	public boolean saveAsTemplate() {
		return saveAsTemplate(null);
	}

	/** Writes the document as a template; a null path asks for one. The document keeps its own file. */
	public boolean saveAsTemplate(String path) {
		File f = path != null ? new File(path) : askForSaveFile(FLApplication.TEMPLATE_EXT);
		// Neither setFile nor setModified is called, so the document's own file and modified
		// marker stay as they were.
		return f != null && write(getDocument(), f);
	}

	/** Writes the document's XML; with auto backup on, an existing file is first kept as name.bak. */
	private boolean write(FLDocument doc, File f) {
		try {
			// The layout is brought up to date before the elements are serialized.
			doc.layoutIfNeeded();
			// The backup is copied before the transform opens the target for writing.
			// REPLACE_EXISTING keeps only the latest backup. A failed copy throws, and then
			// nothing is written.
			if (FLApplication.myApp().getSettings().getAutoBackupOnSave() && f.exists())
				Files.copy(f.toPath(), new File(f.getPath() + ".bak").toPath(), StandardCopyOption.REPLACE_EXISTING);
			Document dom = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			dom.appendChild(doc.toElement(dom));
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.transform(new DOMSource(dom), new StreamResult(f));
			return true;
		} catch (Exception e) {
			showError("fl.save.error.0", f, e);
			return false;
		}
	}

	// ---------------------------------------------------------------- exports

	/** The stored image export settings; flags never stored read as false. Never null. */
	public ImageExportAttributes getImageExportAttrs() {
		ImageExportAttributes a = ImageExportAttributes.loadFromPreferences(AbstractApplication.app().getUserPreferenceNode());
		// Every flag is present afterwards, so the PDF export can unbox "ExportDrawSelection" and
		// "ExportSaveInk" without a null check.
		for (String k : ImageExportAttributes.FLAG_KEYS)
			a.putIfAbsent(k, Boolean.FALSE);
		return a;
	}

	/** The print frame of the canvas in export mode, plus the margin on each side. */
	public static Delta2i defaultExportSize(CanvasComponent c) {
		// The print frame depends on the print options. The reset in finally restores the canvas
		// even when getPrintFrame throws.
		c.setPrintOptions(CanvasComponent.PRINT_EXPORT);
		try {
			// E.g. a 500 x 300 frame gives 536 x 336.
			return c.getPrintFrame().size.add(2 * EXPORT_MARGIN, 2 * EXPORT_MARGIN);
		} finally {
			c.resetPrintOptions();
		}
	}

	/**
	 * The given attributes with every missing one taken from the stored settings, else the default:
	 * flags false, size the print frame plus margin, 72 dpi.
	 */
	ImageExportAttributes completeImageExportAttrs(ImageExportAttributes given, CanvasComponent c) {
		ImageExportAttributes a = getImageExportAttrs();
		if (given != null)
			given.forEach((k, v) -> {
				// Null values in the given attributes are skipped, so they never hide a stored
				// value.
				if (v != null)
					a.put(k, v);
			});
		// Width and height are replaced as a pair when either is not an Integer, so a stored width
		// never pairs with a computed height.
		if (!(a.get("Width") instanceof Integer) || !(a.get("Height") instanceof Integer)) {
			Delta2i size = defaultExportSize(c);
			a.put("Width", size.dx);
			a.put("Height", size.dy);
		}
		a.putIfAbsent("Resolution", 72);
		return a;
	}

	/** Runs the exporter into the file (a null file asks for one); false when nothing was written. */
	public boolean exportDiagram(Exporter exporter, File file) {
		// An empty extension means none is enforced on the chosen name.
		if (file == null && (file = askForSaveFile("")) == null)
			return false;
		LazyOpenOutputStream out = new LazyOpenOutputStream(file);
		// The return value is settled in try or catch. A failing close in finally only shows a
		// second error.
		try {
			exporter.export(out);
			return true;
		} catch (Exception e) {
			showError("fl.export.error.0", file, e);
			return false;
		} finally {
			try {
				out.close();
			} catch (IOException e) {
				showError("fl.export.error.0", file, e);
			}
		}
	}

	private interface ExporterMaker {
		Exporter make(CanvasComponent c, ImageExportAttributes a);
	}

	private void exportImage(File file, String ext, ImageExportAttributes attrs, ExporterMaker maker) {
		if (file == null && (file = askForSaveFile(ext)) == null)
			return;
		FLDocument doc = getDocument();
		// The layout must be current before completeImageExportAttrs, because the default size
		// reads the print frame.
		doc.layoutIfNeededButFrozen();
		CanvasComponent c = doc.getCanvasComponent();
		// The export folder is remembered only when the exporter finished without an exception.
		if (exportDiagram(maker.make(c, completeImageExportAttrs(attrs, c)), file))
			doc.setExportPath(file.getAbsoluteFile().getParent());
	}

	public void exportDiagramAsPNG(File file, ImageExportAttributes attrs) {
		exportImage(file, ".png", attrs, DiagramPNGExporter::new);
	}

	public void exportDiagramAsJPEG(File file, ImageExportAttributes attrs) {
		exportImage(file, ".jpg", attrs, DiagramJPEGExporter::new);
	}

	/** SVG, with the document's header and footer when that option is set. */
	public void exportDiagramAsSVG(File file, ImageExportAttributes attrs) {
		FLDocument doc = getDocument();
		// The header and footer are read when the exporter is made, that is, at export time.
		exportImage(file, ".svg", attrs, (c, a) -> new DiagramSVGExporter(c, a, doc.getHeader(), doc.getFooter()));
	}

	/** A one-page PDF drawn as the PNG export draws, page size Width x Height points. */
	public void exportDiagramAsPDF(File file, ImageExportAttributes attrs) {
		exportImage(file, ".pdf", attrs, (c, a) -> out -> {
			// Both are always Integer here, because completeImageExportAttrs fills them.
			int width = (Integer) a.get("Width"), height = (Integer) a.get("Height");
			c.setPrintOptions(CanvasComponent.PRINT_EXPORT);
			try {
				Rect2i bounds = c.getPrintFrame();
				Delta2i size = bounds.size.add(2 * EXPORT_MARGIN, 2 * EXPORT_MARGIN);
				// The page is Width x Height points with zero margins; the export margin is drawn
				// inside it.
				com.lowagie.text.Document pdf = new com.lowagie.text.Document(new com.lowagie.text.Rectangle(width, height), 0, 0, 0, 0);
				PdfWriter writer = PdfWriter.getInstance(pdf, out.getOutputStream());
				pdf.open();
				Graphics2D g = writer.getDirectContent().createGraphicsShapes(width, height);
				// The frame plus margin is stretched onto the page, each axis on its own. E.g. 536
				// x 336 onto 268 x 168 scales by 0.5 both ways; unequal ratios change the aspect.
				g.scale(((float) width) / size.dx, ((float) height) / size.dy);
				// The watermark is drawn before the translate, so it is placed over the whole
				// page, margin included.
				drawWatermark(g, size);
				// Puts the frame's origin at the margin.
				g.translate(EXPORT_MARGIN - bounds.origin.x, EXPORT_MARGIN - bounds.origin.y);
				// Both switches are static and reach every canvas, so the finally restores halos
				// on and save-ink off.
				AbstractShape.setHalosVisible((Boolean) a.get("ExportDrawSelection"));
				CanvasComponent.setSaveInk((Boolean) a.get("ExportSaveInk"));
				try {
					c.drawComponentForPrinting(g);
				} finally {
					CanvasComponent.setSaveInk(false);
					AbstractShape.setHalosVisible(true);
				}
				// The graphics is disposed before the PDF is closed, so the drawn shapes go into
				// the page content.
				g.dispose();
				pdf.close();
			} finally {
				// The print options are reset even when the PDF writer or the drawing throws.
				c.resetPrintOptions();
			}
		});
	}

	/**
	 * The watermark of the image exports over a page of that size: the product name across the page
	 * while unregistered; for registered copies only when the edition asks, then the edition name.
	 */
	static void drawWatermark(Graphics2D g, Delta2i size) {
		FLEditionManager fem = FLEditionManager.getInstance();
		// Any status other than 1 counts as registered here.
		boolean registered = AbstractApplication.app().registrationStatus() != 1;
		if (registered && !fem.addWatermark())
			return;
		boolean subtle = registered && fem.isSubtleWatermark();
		// The font follows the page size: 64 per 612 units of the shorter side, e.g. 612 x 792
		// gives 64. The subtle mark uses the width and 32, e.g. a width of 1224 gives 64.
		float dim = subtle ? size.dx : Math.min(size.dx, size.dy);
		String text = registered ? fem.getLongEditionName().trim().toUpperCase() : FLRes.r.get("fl.flying.logic");
		// Works on a copy, so the colour, font and rotation do not carry over into the caller's
		// graphics.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setColor(registered ? GraphTextViewer.REGISTERED_WATERMARK_COLOR : GraphTextViewer.UNREGISTERED_WATERMARK_COLOR);
		g2.setFont(new Font("SansSerif", Font.BOLD, (int) ((subtle ? 32f : 64f) * dim / 612f)));
		Rectangle2D b = g2.getFontMetrics().getStringBounds(text, g2);
		if (subtle) {
			// The subtle mark sits at the lower left, inset 5% of the width. Its baseline is
			// raised by at least the text height.
			g2.drawString(text, (int) (0.05f * size.dx), (int) (size.dy - Math.max(0.05f * size.dx, b.getHeight())));
		} else {
			// Rotates by 45 degrees about the page centre. The text is centred horizontally on the
			// baseline through the centre.
			g2.rotate(-Math.PI / 4, size.dx / 2, size.dy / 2);
			g2.drawString(text, (size.dx - (int) b.getWidth()) / 2, size.dy / 2);
		}
		g2.dispose();
	}

	private interface FileWriter {
		void write(File file) throws Exception;
	}

	/** Writes the file (a null file asks for one with that extension) and shows an error on failure. */
	private void exportFile(File file, String ext, FileWriter writer) {
		if (file == null && (file = askForSaveFile(ext)) == null)
			return;
		try {
			writer.write(file);
			// The export folder is remembered only when the writer returned without an exception.
			getDocument().setExportPath(file.getAbsoluteFile().getParent());
		} catch (Exception e) {
			showError("fl.export.error.0", file, e);
		}
	}

	public void exportDiagramAsDOT(File file) {
		exportFile(file, ".dot", f -> GraphExports.writeDOT(getDocument(), f));
	}

	public void exportNotesAsText(File file) {
		exportFile(file, ".txt", f -> NotesExports.writeText(getDocument(), f));
	}

	public void exportNotesAsPDF(File file) {
		exportFile(file, ".pdf", f -> NotesExports.writePDF(getDocument(), f));
	}

	public void exportAsOPML(File file, OPMLExportAttributes attrs) {
		// A null attrs argument means the defaults.
		exportFile(file, ".opml", f -> GraphExports.writeOPML(getDocument(), f, attrs != null ? attrs : new OPMLExportAttributes()));
	}

	public void exportAsProjectXML(File file, MSProjectExportAttributes attrs) {
		exportFile(file, ".xml", f -> ProjectExports.writeXML(getDocument(), f, attrs != null ? attrs : new MSProjectExportAttributes()));
	}

	public void exportAsProjectMPX(File file, MSProjectExportAttributes attrs) {
		exportFile(file, ".mpx", f -> ProjectExports.writeMPX(getDocument(), f, attrs != null ? attrs : new MSProjectExportAttributes()));
	}

	/** The Concerto export writes MS Project XML as the project interchange. */
	public void exportAsConcerto(File file) {
		exportFile(file, ".xml", f -> ProjectExports.writeConcerto(getDocument(), f));
	}

	private interface Importer {
		void importInto(FLDocument doc, File file) throws Exception;
	}

	/**
	 * Imports the file (a null file asks for one) into a new document, shown afterwards, or into this
	 * one; returns that document, or null on cancel or failure.
	 */
	private FLDocument importFile(File file, boolean newDocument, Importer importer) {
		// The open dialog starts in the last import folder.
		if (file == null && (file = Platform.getPlatform().getFileOpener(rootPane(), FLApplication.myApp().getImportPath())
				.askForLoadFile(rootPane())) == null)
			return null;
		// With newDocument the import fills a fresh document, which is dropped unshown when the
		// import fails. Otherwise it changes this one in place.
		FLDocument doc = newDocument ? new FLDocument() : getDocument();
		try {
			importer.importInto(doc, file);
		} catch (Exception e) {
			showError("fl.open.error.0", file, e);
			return null;
		}
		// The import folder is remembered only after a successful import.
		FLApplication.myApp().setImportPath(file.getAbsoluteFile().getParent());
		if (newDocument)
			FLApplication.myApp().showDocument(doc);
		return doc;
	}

	public FLDocument importDiagramFromCSV(File file, CSVImportAttributes attrs) {
		CSVImportAttributes a = attrs != null ? attrs : new CSVImportAttributes();
		return importFile(file, a.isNewDocument(), (d, f) -> CSVImporter.importInto(d, f, a));
	}

	public FLDocument importDiagramFromProject(File file, DiagramImportAttributes attrs) {
		DiagramImportAttributes a = attrs != null ? attrs : new DiagramImportAttributes();
		return importFile(file, a.isNewDocument(), (d, f) -> ProjectImporter.importInto(d, f, a));
	}

	/** Switches the document between the graph ("graph") and chart ("chart") view. */
	public void setCanvasMode(String mode) {
		FLDocument doc = getDocument();
		doc.setCanvasMode(mode);
		// The mode changes even without a window; only the view refresh needs one.
		if (myWindow() != null)
			myWindow().canvasChanged(doc);
	}
}
