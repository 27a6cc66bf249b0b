package com.lannetia.app.importing;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * CSV import options by key: "new.document", "header.row" (Boolean); "title.column", "class.column",
 * "connections.column", "annotation.column", "children.column" (column numbers, the first column
 * being 1); "encoding" ("utf8", "iso88591", "ascii"), "separator" and "internal.separator"
 * ("commas", "tabs", "semicolons", "spaces" or the character itself), "connections.type"
 * ("predecessors" or "successors"), "row.index" (ONE_BASIS or ZERO_BASIS: the number of the first
 * data row in the connections and children columns).
 */
public class CSVImportAttributes extends HashMap<String, Object> {
	private static final long serialVersionUID = 1L;
	public static final int ONE_BASIS = 1;
	public static final int ZERO_BASIS = 0;

	/** Defaults to a new document. */
	public boolean isNewDocument() {
		// Only an explicit Boolean.FALSE turns this off; a missing key, or the string "false",
		// keeps a new document.
		return !Boolean.FALSE.equals(get("new.document"));
	}

	/** Defaults to no header row. */
	public boolean hasHeaderRow() {
		return Boolean.TRUE.equals(get("header.row"));
	}

	/** The column's index from 0, or -1 for none; the title column defaults to the first. */
	public int column(String key) {
		Object o = get(key);
		// A Number is truncated by intValue and a missing or blank value counts as 0; any other
		// text must parse as an integer or a NumberFormatException is thrown.
		int n = o instanceof Number ? ((Number) o).intValue() : o != null && !o.toString().isBlank() ? Integer.parseInt(o.toString().trim()) : 0;
		// Column numbers start at 1, so "3" gives index 2. Zero or a negative number gives -1,
		// except for the title column, which falls back to index 0.
		return (n > 0 ? n : "title.column".equals(key) ? 1 : 0) - 1;
	}

	/** Defaults to UTF-8. */
	public Charset encoding() {
		Object o = get("encoding");
		return "iso88591".equals(o) ? StandardCharsets.ISO_8859_1 : "ascii".equals(o) ? StandardCharsets.US_ASCII : StandardCharsets.UTF_8;
	}

	/** The field separator (default comma) or, for "internal.separator", the one within a cell (default semicolon). */
	public char separator(String key) {
		Object o = get(key);
		String s = o == null ? "" : o.toString();
		return switch (s) {
			case "commas" -> ',';
			case "tabs" -> '\t';
			case "semicolons" -> ';';
			case "spaces" -> ' ';
			// A missing key or an empty string gives the default for the key.
			case "" -> "separator".equals(key) ? ',' : ';';
			// Any other text uses its first character, so "|x" separates by '|'.
			default -> s.charAt(0);
		};
	}

	/** Whether the connections column lists successors; defaults to predecessors. */
	public boolean connectsSuccessors() {
		return "successors".equals(get("connections.type"));
	}

	/** ONE_BASIS (the default) or ZERO_BASIS. */
	public int rowBasis() {
		Object o = get("row.index");
		// Only "0", after trimming, selects ZERO_BASIS. An Integer 0 also does, since its
		// toString() is "0".
		return o != null && o.toString().trim().equals("0") ? ZERO_BASIS : ONE_BASIS;
	}
}
