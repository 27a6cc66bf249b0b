package com.lorrerel;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Opens its file on the first {@link #getOutputStream()}, so a writer that fails before asking
 * leaves no file behind.
 */
public class LazyOpenOutputStream {
	private final File mFile;
	private OutputStream mStream;

	public LazyOpenOutputStream(File file) {
		mFile = file;
	}

	public File getFile() {
		return mFile;
	}

	public OutputStream getOutputStream() throws IOException {
		if (mStream == null) {
			// Buffered, so bytes may stay in memory until close flushes them.
			mStream = new BufferedOutputStream(new FileOutputStream(mFile));
		}
		return mStream;
	}

	/** Closes the stream if it was opened. */
	public void close() throws IOException {
		if (mStream != null) {
			mStream.close();
			// Cleared so a later getOutputStream opens the file again, truncating it.
			mStream = null;
		}
	}
}
