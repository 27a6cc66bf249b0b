package com.lannetia.app.export;

import java.util.HashMap;

/**
 * OPML export options: "OPMLExportForward", "OPMLExportUnicode", "OPMLExportIncludeEquation" (Boolean).
 * Absent keys read as forward, Unicode, without equation.
 */
public class OPMLExportAttributes extends HashMap<String, Object> {
	private static final long serialVersionUID = 1L;

	public boolean isForward() {
		// Only an explicit FALSE turns this off; null or a non-Boolean value counts as forward.
		return !Boolean.FALSE.equals(get("OPMLExportForward"));
	}

	public boolean isUnicode() {
		return !Boolean.FALSE.equals(get("OPMLExportUnicode"));
	}

	public boolean includeEquation() {
		// Only an explicit TRUE turns this on.
		return Boolean.TRUE.equals(get("OPMLExportIncludeEquation"));
	}
}
