package com.lorrerel.app;

import com.lorrerel.app.platform.ApplicationPlatform;
import com.lorrerel.ui.Platform;
import com.lorrerel.ui.TabBar;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * The window of one document, or of several documents sharing it as tabs. Each document gets its
 * own content component; the tab bar appears once a second document is added.
 *
 * @param <A> the application
 * @param <D> the document
 * @param <C> the document controller
 * @param <V> the content component made for each document
 */
public abstract class DocumentWindow<A extends AbstractApplication, D extends RDocument, C extends DocumentController, V extends Component>
		extends JFrame {
	private final List<D> mDocuments = new ArrayList<>();
	private final Map<D, V> mContents = new HashMap<>();
	private final JPanel mContentHolder = new JPanel(new BorderLayout());
	private D mDocument;
	private TabBar mTabBar;

	protected DocumentWindow() {
		// Closing goes through closeWindow, so a document that refuses to close keeps the window
		// open.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		getContentPane().add(mContentHolder, BorderLayout.CENTER);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				closeWindow();
			}

			@Override
			public void windowActivated(WindowEvent e) {
				// Keeps the application's most-recent-first window order current.
				AbstractApplication.app().windowActivated(DocumentWindow.this);
			}
		});
	}

	/** The content component that shows doc in this window. */
	protected abstract V createContent(D doc);

	/** Called after doc became the shown document. */
	protected void documentShown(D doc) {
	}

	@SuppressWarnings("unchecked")
	public A app() {
		return (A) AbstractApplication.app();
	}

	public JFrame getFrame() {
		return this;
	}

	/** The shown document, or null. */
	public D getDocument() {
		return mDocument;
	}

	@SuppressWarnings("unchecked")
	public C getDocumentController() {
		return mDocument == null ? null : (C) mDocument.documentController();
	}

	public List<D> getDocuments() {
		return new ArrayList<>(mDocuments);
	}

	public V getContent(D doc) {
		return mContents.get(doc);
	}

	/** The tab bar, or null while the window holds one document. */
	public TabBar getTabBar() {
		return mTabBar;
	}

	public boolean isModified() {
		return mDocument != null && mDocument.isModified();
	}

	/** Adds doc (as a new tab when others are open) and shows it. */
	@SuppressWarnings("unchecked")
	public void addDocument(D doc) {
		mDocuments.add(doc);
		// Content is made once per document and kept while the document stays in this window.
		mContents.put(doc, createContent(doc));
		// On the second document the bar appears, and the first document gets its tab here, having
		// had none.
		if (mDocuments.size() > 1 && mTabBar == null) {
			mTabBar = new TabBar();
			mTabBar.addTab(mDocuments.get(0), false);
			mTabBar.addActionListener(e -> {
				if (TabBar.closeCommand.equals(e.getActionCommand())) {
					AbstractApplication.app().closeDocument((RDocument) mTabBar.getCloseProxy());
				} else if (mTabBar.getSelectedProxy() != null && mTabBar.getSelectedProxy() != mDocument) {
					showDocument((D) mTabBar.getSelectedProxy());
				}
			});
			getContentPane().add(mTabBar, BorderLayout.NORTH);
			getContentPane().revalidate();
		}
		// Covers a bar just made as well as an existing one; once made, the bar stays even when
		// one document is left.
		if (mTabBar != null) {
			mTabBar.addTab(doc, false);
		}
		showDocument(doc);
	}

	/** Removes doc and shows the tab that is then selected. */
	public void removeDocument(D doc) {
		mDocuments.remove(doc);
		mContents.remove(doc);
		if (mTabBar != null) {
			mTabBar.removeTab(doc, false);
		}
		// Only removing the shown document brings another forward; the tab bar's selection wins
		// over list order.
		if (doc == mDocument) {
			// Cleared first, so a window left empty shows nothing and updateTitle keeps the old
			// title.
			mDocument = null;
			mContentHolder.removeAll();
			@SuppressWarnings("unchecked")
			D next = mTabBar != null && mTabBar.getSelectedProxy() != null ? (D) mTabBar.getSelectedProxy()
					: mDocuments.isEmpty() ? null : mDocuments.get(0);
			if (next != null) {
				showDocument(next);
			}
		}
		if (mTabBar != null) {
			mTabBar.repaint();
		}
	}

	/** Makes doc, one of this window's documents, the shown one. */
	public void showDocument(D doc) {
		mDocument = doc;
		// Skips setTab when the bar already selects doc, as when a tab click led here.
		if (mTabBar != null && mTabBar.getSelectedProxy() != doc) {
			mTabBar.setTab(doc);
		}
		mContentHolder.removeAll();
		mContentHolder.add(mContents.get(doc), BorderLayout.CENTER);
		updateTitle();
		mContentHolder.revalidate();
		mContentHolder.repaint();
		documentShown(doc);
	}

	/** Sets the title from the shown document, with the platform's modified marker. */
	public void updateTitle() {
		if (mDocument == null) {
			return;
		}
		Platform p = Platform.getPlatform();
		String name = mDocument.getDisplayName();
		// ApplicationPlatform adds the modified marker; other platforms only format the name.
		setTitle(p instanceof ApplicationPlatform ? ((ApplicationPlatform) p).makeWindowTitleModified(this, name)
				: p.makeDocumentTitle(name));
		if (mTabBar != null) {
			mTabBar.repaint();
		}
	}

	/** Closes every document of the window; stops at the first that refuses. */
	public boolean closeWindow() {
		// Iterates a copy, since closeDocument removes documents from this window.
		for (D doc : getDocuments()) {
			if (!AbstractApplication.app().closeDocument(doc)) {
				// Documents closed before the refusal stay closed, and the window stays open for
				// the rest.
				return false;
			}
		}
		return true;
	}
}
