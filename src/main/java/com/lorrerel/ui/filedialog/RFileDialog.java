package com.lorrerel.ui.filedialog;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JRootPane;

/** The platform file chooser for one open or save. */
public class RFileDialog {
	private final boolean mSave;
	/**
	 * One chooser is reused, so the directory and the selection carry over between asks.
	 */
	private final JFileChooser mChooser = new JFileChooser();
	private File mSelected;

	public RFileDialog(boolean save) {
		mSave = save;
	}

	public JFileChooser getChooser() {
		return mChooser;
	}

	/**
	 * A null path keeps the chooser's current directory.
	 */
	public void setDefaultPath(String path) {
		if (path != null) {
			mChooser.setCurrentDirectory(new File(path));
		}
	}

	public void setSaveFile(File file) {
		mChooser.setSelectedFile(file);
	}

	/** Shows the save chooser; the owner may be null. Returns the chosen file, or null. */
	public File askForSaveFile(JRootPane owner) {
		return ask(owner, true);
	}

	/** Shows the open chooser; the owner may be null. Returns the chosen file, or null. */
	public File askForLoadFile(JRootPane owner) {
		return ask(owner, false);
	}

	private File ask(JRootPane owner, boolean save) {
		// A dialog made for saving always shows the save chooser, even from askForLoadFile.
		int result = save || mSave ? mChooser.showSaveDialog(owner) : mChooser.showOpenDialog(owner);
		// Cancel and error both yield null.
		mSelected = result == JFileChooser.APPROVE_OPTION ? mChooser.getSelectedFile() : null;
		return mSelected;
	}

	/** The file chosen at the last ask, null after a cancel. */
	public File getSelectedFile() {
		return mSelected;
	}
}
