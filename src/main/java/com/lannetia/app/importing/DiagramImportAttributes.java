package com.lannetia.app.importing;

import java.util.HashMap;

/**
 * Project-file import options: "NewDocument" (default true), "ImportPMDomain" (give tasks the
 * project-management classes), "IncludeImplicitTopGroup" (the file's project summary task becomes a
 * group holding everything); both default to false.
 */
public class DiagramImportAttributes extends HashMap<String, Object> {
	private static final long serialVersionUID = 1L;

	public boolean isNewDocument() {
		// Only an explicit Boolean.FALSE turns this off. The other two options are on only for
		// Boolean.TRUE.
		return !Boolean.FALSE.equals(get("NewDocument"));
	}

	public boolean importPMDomain() {
		return Boolean.TRUE.equals(get("ImportPMDomain"));
	}

	public boolean includeImplicitTopGroup() {
		return Boolean.TRUE.equals(get("IncludeImplicitTopGroup"));
	}
}
