/*
 * Tests application start-up and the quick-capture dialog through real Swing windows. When a call
 * on the event thread opens a modal dialog, a helper thread waits for it with AppFixture.await and
 * presses its button, and the main thread joins that thread before checking results. Each test
 * closes the document window it opened.
 */
package com.lannetia.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrerel.app.AppRes;
import com.lorrerel.app.license.LicenseSelectDialog;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class FLApplicationTest {
	@Test
	void startShowsLicenceChooserThenContinuesAsTrialWithUntitledWindow() throws Exception {
		AtomicBoolean shown = new AtomicBoolean();
		// The helper thread must be running before start is called, because invokeAndWait below
		// returns only after the licence chooser is closed; the shown flag lets the main thread
		// prove the dialog really appeared.
		Thread user = new Thread(() -> {
			try {
				LicenseSelectDialog d = AppFixture.await(LicenseSelectDialog.class);
				shown.set(true);
				AppFixture.click(d, AppRes.r.get("app.continue.trial"));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		user.start();
		FLApplication[] app = new FLApplication[1];
		java.io.File script = java.io.File.createTempFile("start", FLApplication.SCRIPT_EXT); // a script alone still opens a window
		script.deleteOnExit();
		SwingUtilities.invokeAndWait(() -> app[0] = FLApplication.start(new String[] { script.getPath() }));
		user.join();
		assertTrue(shown.get());
		// Choosing the trial leaves registration status 1, the same status under which the
		// watermark test expects a full-page watermark.
		assertEquals(1, app[0].registrationStatus());
		FLDocumentWindow w = (FLDocumentWindow) app[0].getTopJFrame();
		assertTrue(w.isShowing());
		assertEquals(app[0].getTopDocument().getDisplayName(), w.getTitle());
		SwingUtilities.invokeAndWait(() -> w.performClose(false));
	}

	@Test
	void quickCaptureAddsOneEntityPerLine() throws Exception {
		FLApplication app = AppFixture.app();
		SwingUtilities.invokeAndWait(app::newDocument);
		FLDocument doc = (FLDocument) app.getTopDocument();
		int before = doc.graph().vertexCount();
		// Queued with invokeLater so this thread is free to find the dialog with await and type
		// into it; invokeAndWait would not return while a modal dialog is open.
		SwingUtilities.invokeLater(app::openEntityQuickCaptureDialog);
		javax.swing.JDialog d = AppFixture.await(javax.swing.JDialog.class);
		javax.swing.JTextField field = AppFixture.find(d, javax.swing.JTextField.class, f -> true);
		// Each line is set and fired as an action event on the event thread, as pressing Enter
		// would, so two lines must add exactly two vertices and leave no title editor open on the
		// canvas.
		for (String line : new String[] { "Alpha", "Beta" })
			SwingUtilities.invokeAndWait(() -> {
				field.setText(line);
				field.postActionEvent();
			});
		assertEquals(before + 2, doc.graph().vertexCount());
		assertEquals(null, ((com.lannetia.display.GraphComponent) doc.getCanvasComponent()).getTitleEditor());
		SwingUtilities.invokeAndWait(() -> {
			d.dispose();
			doc.myDocumentController().myWindow().performClose(false);
		});
	}
}
