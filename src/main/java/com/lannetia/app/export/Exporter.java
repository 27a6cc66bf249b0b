package com.lannetia.app.export;

import com.lorrerel.LazyOpenOutputStream;

/**
 * One export strategy; the target file is opened only when the exporter first writes.
 */
public interface Exporter {
	/**
	 * out opens the file on first write, so an exporter that fails before writing creates no file.
	 */
	void export(LazyOpenOutputStream out) throws Exception;
}
