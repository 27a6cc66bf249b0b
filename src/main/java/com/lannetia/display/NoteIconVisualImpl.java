package com.lannetia.display;

import com.lorrerel.geom.Point2;

/**
 * A shape that may show a numbered note icon.
 */
public interface NoteIconVisualImpl {
	/** True when the user-space point is over the note icon. */
	boolean overNoteIcon(Point2 point);
}
