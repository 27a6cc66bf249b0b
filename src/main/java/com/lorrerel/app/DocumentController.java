/*
 * Links one RDocument to the windows that show it; the constructor registers itself on the
 * document, and AbstractApplication adds and removes windows through the package-private methods
 * as documents open and close.
 */
package com.lorrerel.app;

import java.util.ArrayList;
import java.util.List;

/** Owns a document's windows. */
public class DocumentController {
	protected final RDocument mDocument;
	private final List<DocumentWindow<?, ?, ?, ?>> mWindows = new ArrayList<>();

	public DocumentController(RDocument document) {
		mDocument = document;
		document.setDocumentController(this);
	}

	public RDocument document() {
		return mDocument;
	}

	public Iterable<DocumentWindow<?, ?, ?, ?>> documentWindowsIterable() {
		// A copy, so callers such as closeDocument can remove windows while looping over it.
		return new ArrayList<>(mWindows);
	}

	/** One open window of the document, or null. */
	public DocumentWindow<?, ?, ?, ?> anyDocumentWindow() {
		return mWindows.isEmpty() ? null : mWindows.get(0);
	}

	void addWindow(DocumentWindow<?, ?, ?, ?> window) {
		mWindows.add(window);
	}

	void removeWindow(DocumentWindow<?, ?, ?, ?> window) {
		mWindows.remove(window);
	}

	public void updateTitles() {
		for (DocumentWindow<?, ?, ?, ?> w : mWindows) {
			w.updateTitle();
		}
	}
}
