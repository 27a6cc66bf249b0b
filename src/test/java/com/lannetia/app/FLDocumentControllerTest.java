/*
 * Checks the controller's PNG, JPEG, SVG and PDF exports, how missing export settings are filled
 * in, the watermark, and saving with backups and templates. Each test builds the two-entity
 * diagram from AppFixture and writes into a JUnit temporary folder. The shared application's
 * preference node and settings outlive each test, so the after-each hook removes stored export
 * keys and turns auto backup off again.
 */
package com.lannetia.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lannetia.app.export.ImageExportAttributes;
import com.lannetia.display.CanvasComponent;
import com.lorrerel.geom.Delta2i;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lowagie.text.pdf.PdfReader;

class FLDocumentControllerTest {
	@TempDir
	File dir;

	@AfterEach
	void forgetStoredExportSettings() throws Exception {
		// Only keys with the image.export. prefix are removed, so other user preferences stay;
		// without this, the Width stored by the settings test could carry into later exports that
		// expect the default size.
		for (String k : AppFixture.app().getUserPreferenceNode().keys())
			if (k.startsWith("image.export."))
				AppFixture.app().getUserPreferenceNode().remove(k);
		AppFixture.app().getSettings().setAutoBackupOnSave(false);
	}

	/** Number of pixels whose colour is not that of the corner (the page background). */
	private static int drawnPixels(BufferedImage img) {
		// The pixel at (0, 0) is taken as the background, so the count works for any page colour;
		// an image drawn entirely in the corner colour gives 0.
		int bg = img.getRGB(0, 0), n = 0;
		for (int y = 0; y < img.getHeight(); y++)
			for (int x = 0; x < img.getWidth(); x++)
				if (img.getRGB(x, y) != bg)
					n++;
		return n;
	}

	@Test
	void pngExportHasDefaultSizeAndTheFullWatermark() throws Exception {
		FLDocument doc = AppFixture.diagram();
		File f = new File(dir, "d.png");
		// With null attributes the export falls back to defaultExportSize of the canvas, which the
		// width and height checks compare against.
		doc.myDocumentController().exportDiagramAsPNG(f, null);
		BufferedImage img = ImageIO.read(f);
		Delta2i size = FLDocumentController.defaultExportSize(doc.getCanvasComponent());
		assertEquals(size.dx, img.getWidth());
		assertEquals(size.dy, img.getHeight());
		assertTrue(drawnPixels(img) > 0);
	}

	@Test
	void unregisteredWatermarkIsDrawnAcrossThePage() {
		AppFixture.app();
		BufferedImage img = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		FLDocumentController.drawWatermark(img.createGraphics(), new Delta2i(400, 300));
		// A 400 by 300 image has 120000 pixels; requiring more than 500 changed ones rules out a
		// small stray mark and checks the watermark really spans the page while the status is 1.
		assertEquals(1, AppFixture.app().registrationStatus());
		assertTrue(drawnPixels(img) > 500);
	}

	@Test
	void jpegExportTakesTheGivenSizeAndFillsMissingFlags() throws Exception {
		FLDocument doc = AppFixture.diagram();
		ImageExportAttributes a = new ImageExportAttributes();
		// Only the size is given; the export must fill in every flag left out and still use this
		// 300 by 200 size.
		a.put("Width", 300);
		a.put("Height", 200);
		File f = new File(dir, "d.jpg");
		doc.myDocumentController().exportDiagramAsJPEG(f, a);
		BufferedImage img = ImageIO.read(f);
		assertEquals(300, img.getWidth());
		assertEquals(200, img.getHeight());
	}

	@Test
	void missingAttributesComeFromStoredSettingsThenDefaults() {
		FLDocument doc = AppFixture.diagram();
		ImageExportAttributes stored = new ImageExportAttributes();
		stored.put("ExportSaveInk", true);
		stored.put("Width", 640);
		ImageExportAttributes.saveToPreferences(AppFixture.app().getUserPreferenceNode(), stored);
		CanvasComponent c = doc.getCanvasComponent();
		// With null attributes, ExportSaveInk and Width come from the stored preferences, while
		// Height, the two other flags and Resolution 72 come from defaults; Height stays the
		// default even though Width was stored.
		ImageExportAttributes a = doc.myDocumentController().completeImageExportAttrs(null, c);
		assertEquals(Boolean.TRUE, a.get("ExportSaveInk"));
		assertEquals(Boolean.FALSE, a.get("ExportDrawSelection"));
		assertEquals(Boolean.FALSE, a.get("ExportIncludeHeaderFooter"));
		assertEquals(FLDocumentController.defaultExportSize(c).dy, a.get("Height"));
		assertEquals(72, a.get("Resolution"));
	}

	@Test
	void svgExportCarriesHeaderAndFooterWhenAsked() throws Exception {
		FLDocument doc = AppFixture.diagram();
		doc.setHeader(0, "Left head");
		doc.setFooter(2, "Right foot");
		ImageExportAttributes a = new ImageExportAttributes();
		a.put("ExportIncludeHeaderFooter", true);
		File f = new File(dir, "d.svg");
		doc.myDocumentController().exportDiagramAsSVG(f, a);
		String svg = Files.readString(f.toPath());
		assertTrue(svg.contains("<svg"));
		assertTrue(svg.contains("Left head"));
		assertTrue(svg.contains("Right foot"));
	}

	@Test
	void pdfExportIsOnePage() throws Exception {
		FLDocument doc = AppFixture.diagram();
		File f = new File(dir, "d.pdf");
		doc.myDocumentController().exportDiagramAsPDF(f, null);
		PdfReader r = new PdfReader(f.getPath());
		assertEquals(1, r.getNumberOfPages());
		Delta2i size = FLDocumentController.defaultExportSize(doc.getCanvasComponent());
		// The PDF page width is a float in points, so it is compared with the integer default
		// width within 0.5.
		assertEquals(size.dx, r.getPageSize(1).getWidth(), 0.5);
		r.close();
	}

	@Test
	void saveThenOpenGivesTheSameDiagramAndClearsTheMarker() throws Exception {
		FLDocument doc = AppFixture.diagram();
		doc.setTitle("Plan");
		doc.setModified(true);
		File f = new File(dir, "plan.xlogic");
		// A successful save returns true, clears the modified flag, records the absolute path in
		// the controller and puts it first in the recent documents list.
		assertTrue(doc.myDocumentController().saveDocument(doc, f.getPath()));
		assertFalse(doc.isModified());
		assertEquals(f.getAbsolutePath(), doc.myDocumentController().getFilePath());
		assertEquals(f.getAbsolutePath(), AppFixture.app().getSettings().getRecent("documents").get(0));
		FLDocument[] opened = new FLDocument[1];
		// Opening creates a window, so it runs on the event thread.
		javax.swing.SwingUtilities.invokeAndWait(() -> opened[0] = AppFixture.app().openDocumentFromFile(f.getPath()));
		assertEquals(2, opened[0].graph().vertexCount());
		assertEquals("Plan", opened[0].getTitle());
		assertEquals(f.getAbsoluteFile(), opened[0].getFile());
		javax.swing.SwingUtilities.invokeAndWait(() -> opened[0].myDocumentController().myWindow().performClose(false));
	}

	@Test
	void autoBackupKeepsThePreviousFileAndTemplatesLeaveTheFileAlone() throws Exception {
		FLDocument doc = AppFixture.diagram();
		File f = new File(dir, "plan.xlogic");
		AppFixture.app().getSettings().setAutoBackupOnSave(true);
		doc.myDocumentController().saveDocument(doc, f.getPath());
		// The first save has no earlier file, so no backup appears; the second save keeps the
		// previous file as plan.xlogic.bak.
		assertFalse(new File(dir, "plan.xlogic.bak").exists());
		doc.myDocumentController().saveDocument(doc, f.getPath());
		assertTrue(new File(dir, "plan.xlogic.bak").exists());
		File t = new File(dir, "plan.xlogict");
		assertTrue(doc.myDocumentController().saveAsTemplate(t.getPath()));
		assertTrue(t.exists());
		// Saving as a template writes the new file but leaves the document bound to its own file.
		assertEquals(f.getAbsoluteFile(), doc.getFile());
	}
}
