package com.lorrerel;

import javax.swing.undo.CompoundEdit;

/** Compound edit shown under a fixed name in the undo and redo menu items. */
public class NamedCompoundEdit extends CompoundEdit {
	private final String mName;

	public NamedCompoundEdit(String presentationName) {
		mName = presentationName;
	}

	@Override
	public String getPresentationName() {
		// Replaces CompoundEdit's name, which follows its last edit, with the fixed one.
		return mName;
	}
}
