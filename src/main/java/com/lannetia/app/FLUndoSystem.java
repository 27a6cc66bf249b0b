package com.lannetia.app;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.UIManager;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

/**
 * The undo history of one document. Steps added while a coalesce group is open join that group,
 * which becomes one named step when the outermost group ends. The history keeps at most the
 * undo-levels setting of steps.
 */
public class FLUndoSystem
{
	/** A compound edit that reports the name it was given. */
	public static class Group extends CompoundEdit {
		/**
		 * Serializable through CompoundEdit; the fixed ID keeps stored forms of this class
		 * readable.
		 */
		private static final long serialVersionUID = 1L;
		String mName;

		public Group(String name) {
			mName = name;
		}

		public boolean isEmpty() {
			return edits.isEmpty();
		}

		/** Adds an edit after the group has ended. */
		void append(UndoableEdit edit) {
			// CompoundEdit.addEdit refuses edits once end() has run, so this writes to the list
			// directly.
			edits.add(edit);
		}

		@Override
		public String getPresentationName() {
			return mName != null ? mName : "";
		}

		@Override
		public String getUndoPresentationName() {
			return name("AbstractUndoableEdit.undoText");
		}

		@Override
		public String getRedoPresentationName() {
			return name("AbstractUndoableEdit.redoText");
		}

		private String name(String key) {
			String verb = UIManager.getString(key);
			// With no name the label is the bare verb, e.g. "Undo"; otherwise "Undo" plus the
			// name.
			return getPresentationName().isEmpty() ? verb : verb + " " + getPresentationName();
		}
	}

	private final UndoManager mManager = new UndoManager();
	private final Runnable mAfterUndoRedo;
	private Group mCoalesce, mLast;
	private int mCoalesceDepth;
	private final Action mUndoAction = new AbstractAction("Undo") {
		private static final long serialVersionUID = 1L;

		@Override
		public void actionPerformed(ActionEvent e) {
			undo();
		}
	};
	private final Action mRedoAction = new AbstractAction("Redo") {
		private static final long serialVersionUID = 1L;

		@Override
		public void actionPerformed(ActionEvent e) {
			redo();
		}
	};

	/** afterUndoRedo runs after each undo or redo (recalculation and display). */
	public FLUndoSystem(Runnable afterUndoRedo) {
		mAfterUndoRedo = afterUndoRedo;
		update();
	}

	static int undoLevels() {
		try {
			return FLApplication.myApp().getSettings().getUndoLevels();
		} catch (RuntimeException e) {
			// Falls back to 100 steps when the settings cannot be read.
			return 100;
		}
	}

	public void addEdit(UndoableEdit edit) {
		// Set before the coalesce check, so a group nested in an open group still receives later
		// appendToLast edits.
		if (edit instanceof Group)
			mLast = (Group) edit;
		if (mCoalesce != null) {
			mCoalesce.addEdit(edit);
			return;
		}
		int levels = undoLevels();
		// Zero or fewer levels keeps no history at all, and the new edit is dropped as well.
		if (levels <= 0)
			mManager.discardAllEdits();
		else {
			// The limit is set on every add, so a changed setting takes effect at the next step.
			mManager.setLimit(levels);
			mManager.addEdit(edit);
		}
		update();
	}

	public void beginCoalesce() {
		if (mCoalesceDepth++ == 0)
			mCoalesce = new Group(null);
	}

	/** Closes one level; the outermost close records the group under name unless it is empty. */
	public void endCoalesce(String name) {
		// An unmatched end at depth 0 is ignored; inner ends only count down.
		if (mCoalesceDepth == 0 || --mCoalesceDepth > 0)
			return;
		Group g = mCoalesce;
		mCoalesce = null;
		g.mName = name;
		// After end() the group is closed to addEdit; only append can still extend it.
		g.end();
		// A group that collected nothing is dropped, so no empty step appears in the history.
		if (!g.isEmpty())
			addEdit(g);
	}

	/** Adds edit to the step recorded last, such as the values that step made the graph compute; none after an undo or redo. */
	void appendToLast(UndoableEdit edit) {
		if (mLast != null)
			mLast.append(edit);
	}

	/** True while an open group holds steps; an open empty group (a script's) blocks neither undo nor redo. */
	public boolean isCoalescing() {
		return mCoalesce != null && !mCoalesce.isEmpty();
	}

	public boolean canUndo() {
		return !isCoalescing() && mManager.canUndo();
	}

	public boolean canRedo() {
		return !isCoalescing() && mManager.canRedo();
	}

	public void undo() {
		if (canUndo()) {
			// Cleared so the values recomputed by mAfterUndoRedo are not appended to a step.
			mLast = null;
			mManager.undo();
			mAfterUndoRedo.run();
		}
		update();
	}

	public void redo() {
		if (canRedo()) {
			mLast = null;
			mManager.redo();
			mAfterUndoRedo.run();
		}
		update();
	}

	public void discardAllEdits() {
		mLast = null;
		mManager.discardAllEdits();
		update();
	}

	public Action getUndoAction() {
		return mUndoAction;
	}

	public Action getRedoAction() {
		return mRedoAction;
	}

	private void update() {
		mUndoAction.setEnabled(canUndo());
		mRedoAction.setEnabled(canRedo());
		// The manager's names already include the localized Undo or Redo verb.
		mUndoAction.putValue(Action.NAME, mManager.getUndoPresentationName());
		mRedoAction.putValue(Action.NAME, mManager.getRedoPresentationName());
	}
}
