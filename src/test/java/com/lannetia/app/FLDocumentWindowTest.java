package com.lannetia.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lannetia.app.inspectors.UserDefinedAttributeLabelsDialog;
import com.lorrerel.app.AppRes;
import com.lorrerel.app.RSlider;

import java.awt.image.BufferedImage;
import java.awt.print.PrinterJob;
import java.io.File;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FLDocumentWindowTest {
	@TempDir
	File dir;

	private static FLDocument shownDiagram() throws Exception {
		FLDocument doc = AppFixture.diagram();
		SwingUtilities.invokeAndWait(() -> AppFixture.app().showDocument(doc));
		return doc;
	}

	private static void close(FLDocument doc) throws Exception {
		SwingUtilities.invokeAndWait(() -> doc.myDocumentController().myWindow().performClose(false));
	}

	@Test
	void elementTextApplyChangesTheWidthUndoAndResetRestore() throws Exception {
		FLDocument doc = AppFixture.diagram();
		double before = doc.getTitleWidth();
		ElementTextRenderingDialog[] dialog = new ElementTextRenderingDialog[1];
		SwingUtilities.invokeAndWait(() -> dialog[0] = new ElementTextRenderingDialog(null, doc));
		ElementTextRenderingDialog d = dialog[0];
		RSlider slider = AppFixture.find(d, RSlider.class, s -> true);
		SwingUtilities.invokeAndWait(() -> slider.setDoubleValue(5.0));
		AppFixture.click(d, FLRes.r.get("fl.apply"));
		assertEquals(5.0, doc.getTitleWidth(), 1e-9);
		doc.getUndoSystem().undo();
		assertEquals(before, doc.getTitleWidth(), 1e-9);
		AppFixture.click(d, FLRes.r.get("fl.reset.to.default"));
		AppFixture.click(d, FLRes.r.get("fl.apply"));
		assertEquals(1.0, doc.getTitleWidth(), 1e-9);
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
					t.setValueAt(Boolean.TRUE, 0, 1);
					t.setValueAt(Boolean.TRUE, 0, 4);
				});
				AppFixture.click(d, AppRes.r.get("app.ok"));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		user.start();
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
		SwingUtilities.invokeAndWait(() -> dialog[0] = new UserDefinedAttributeLabelsDialog((java.awt.Frame) null, doc, e -> events.incrementAndGet()));
		UserDefinedAttributeLabelsDialog d = dialog[0];
		AppFixture.click(d, AppRes.r.get("app.ok"));
		assertEquals(0, events.get());
		SwingUtilities.invokeAndWait(d::dispose);
	}

	@Test
	void printSendsPagesWithHeaderToThePrintStandIn() throws Exception {
		Assumptions.assumeTrue(PrinterJob.getPrinterJob().getPrintService() == null);
		System.setProperty("lannetia.print.dir", dir.getPath());
		try {
			FLDocument doc = shownDiagram();
			SwingUtilities.invokeAndWait(() -> {
				doc.setHeader(1, "HEADER TEXT");
				doc.myDocumentController().myWindow().print(true);
			});
			BufferedImage page = ImageIO.read(new File(dir, "page-1.png"));
			int dark = 0;
			for (int y = 0; y < 90; y++)
				for (int x = 0; x < page.getWidth(); x++)
					if ((page.getRGB(x, y) & 0xff) < 128)
						dark++;
			assertTrue(dark > 0);
			assertNotEquals(0, page.getWidth());
			close(doc);
		} finally {
			System.clearProperty("lannetia.print.dir");
		}
	}
}
