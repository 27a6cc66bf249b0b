/*
 * Exercises document windows on the Swing event thread. Each test starts a TestApp, opens
 * documents through it, and checks which window shows each one, its title and its tab bar. The
 * application is kept in mApp so that the shared cleanup can close every document a test left
 * open. Each test body runs inside invokeAndWait, so a failing assertion surfaces from that call
 * as an exception.
 */
package com.lorrerel.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrerel.ui.Platform;
import com.lorrerel.ui.TabBar;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Windows and tabs of documents. Needs a display. */
class DocumentWindowTest {
	private TestApp mApp;

	@AfterEach
	void closeAll() throws Exception {
		// Runs on the event thread, like the tests, and closes each document still open so that no
		// window carries over into the next test.
		SwingUtilities.invokeAndWait(() -> mApp.getDocuments().forEach(mApp::closeDocument));
	}

	@Test
	void titleGainsAndLosesModifiedMarker() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			mApp = TestApp.start();
			// Sets the platform's modified notification before any document is created.
			Platform.getPlatform().setDocumentModifiedNotification(RDocument.DOCUMENT_MODIFIED);
			RDocument doc = mApp.newDocument();
			DocumentWindow<?, ?, ?, ?> w = doc.documentController().anyDocumentWindow();
			assertEquals(Platform.getPlatform().makeDocumentTitle(doc.getDisplayName()), w.getTitle());
			String marker = Platform.getPlatform().getDocumentModifiedIndicator();
			doc.setModified(true);
			// A modified document's title is the platform's marker placed before the normal title,
			// and clearing the flag gives back the plain title.
			assertEquals(marker + Platform.getPlatform().makeDocumentTitle(doc.getDisplayName()), w.getTitle());
			doc.setModified(false);
			assertEquals(Platform.getPlatform().makeDocumentTitle(doc.getDisplayName()), w.getTitle());
		});
	}

	@Test
	void windowOptionGivesEachDocumentItsWindow() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			mApp = TestApp.start();
			// With the default WINDOW option each new document gets a window of its own and no tab
			// bar, so two windows are visible.
			RDocument a = mApp.newDocument(), b = mApp.newDocument();
			assertNotSame(a.documentController().anyDocumentWindow(), b.documentController().anyDocumentWindow());
			assertNull(b.documentController().anyDocumentWindow().getTabBar());
			assertEquals(2, mApp.getVisibleWindowCount());
		});
	}

	@Test
	void tabsSwitchAndCloseKeepsSelectedTab() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			mApp = TestApp.start();
			// Choosing TAB before the documents are made puts all three into one window.
			mApp.option = TabbedDocumentOption.TAB;
			RDocument a = mApp.newDocument(), b = mApp.newDocument(), c = mApp.newDocument();
			DocumentWindow<?, ?, ?, ?> w = a.documentController().anyDocumentWindow();
			assertSame(w, c.documentController().anyDocumentWindow());
			TabBar bar = w.getTabBar();
			assertEquals(3, bar.getTabCount());
			// After creation the window shows the newest document.
			assertSame(c, w.getDocument());
			assertTrue(w.getTitle().contains(c.getDisplayName()));

			bar.setTab(2); // tabs are newest first: c, b, a
			assertSame(a, w.getDocument());
			assertTrue(w.getTitle().contains(a.getDisplayName()));

			mApp.closeDocument(c); // left of the selected tab
			// Closing a tab other than the selected one leaves the selection and the shown
			// document unchanged.
			assertSame(a, bar.getSelectedProxy());
			assertSame(a, w.getDocument());

			mApp.closeDocument(a); // the selected tab: its neighbour is shown
			assertSame(b, w.getDocument());
			// The window stays while one tab remains; closing the last document removes it and
			// leaves no top document.
			assertEquals(1, mApp.getVisibleWindowCount());
			mApp.closeDocument(b);
			assertEquals(0, mApp.getVisibleWindowCount());
			assertNull(mApp.getTopDocument());
		});
	}
}
