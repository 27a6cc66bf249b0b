package com.lorrerel.app;

import com.lorrerel.notification.Notification;
import com.lorrerel.notification.NotificationCenter;
import com.lorrerel.ui.TabBar;

import java.io.File;

/**
 * A framework document: its file, its modified state and its controller. A change of the
 * modified state posts {@link #DOCUMENT_MODIFIED} with the document as object.
 */
public class RDocument implements TabBar.Proxy {
	public static final String DOCUMENT_MODIFIED = "DocumentModified";

	private static int sUntitledCount;

	private DocumentController mController;
	private File mFile;
	private boolean mModified;
	private final String mUntitledName;

	public RDocument() {
		// The counter is shared by all documents and never reset: the first gets the bare name,
		// later ones " 2", " 3" and so on.
		int n = ++sUntitledCount;
		// Fixed at construction, so a document keeps its number after others close.
		mUntitledName = AppRes.r.get("app.untitled") + (n > 1 ? " " + n : "");
	}

	/** The controller, or null before one is attached. */
	public DocumentController documentController() {
		return mController;
	}

	/**
	 * Set by DocumentController's constructor.
	 */
	void setDocumentController(DocumentController controller) {
		mController = controller;
	}

	/** The file, or null while untitled. */
	public File getFile() {
		return mFile;
	}

	/** Sets the file (after a save as) and retitles the windows. */
	public void setFile(File file) {
		mFile = file;
		if (mController != null) {
			mController.updateTitles();
		}
	}

	public String getDisplayName() {
		return mFile != null ? mFile.getName() : mUntitledName;
	}

	public boolean isModified() {
		return mModified;
	}

	public void setModified(boolean modified) {
		// Posts only on a real change, so repeated setModified(true) sends one notification.
		if (modified != mModified) {
			mModified = modified;
			NotificationCenter.defaultCenter().postNotification(new Notification(DOCUMENT_MODIFIED, this));
		}
	}

	@Override
	public String getTabTitle() {
		return getDisplayName();
	}
}
