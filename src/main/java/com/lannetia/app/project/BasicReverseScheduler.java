package com.lannetia.app.project;

import com.lorrerel.graph.AbstractGraph;
import com.lorrerel.graph.Vertex;

import javax.swing.undo.UndoableEdit;

/** Places entities as late as their successors allow, back from the project end. */
public class BasicReverseScheduler extends Scheduler {
	public BasicReverseScheduler(GraphElementFilter filter) {
		super(filter, false);
	}

	/**
	 * Moves v as early as its dated in-adjacent entities and junctors in g allow, once all are
	 * placed: a junctor then starts and ends at their latest end; an entity placed in this run
	 * without a preferred date starts there, keeping its duration, when that is earlier. Vertices
	 * with nothing before them stay.
	 */
	public void driftEarlier(AbstractGraph g, Vertex v, boolean isJunctor, UndoableEdit edit) {
		Slot after = null;
		for (Vertex p : g.inAdjacents(v)) {
			// Only neighbours with both an end date and an end time count; the latest of their
			// ends wins.
			if ((graph.isEntity(p) || graph.isJunctor(p)) && graph.getEndDate(p) != null && graph.getEndTime(p) != null) {
				Slot e = end(p);
				if (after == null || after.isBefore(e))
					after = e;
			}
		}
		if (after == null)
			return;
		// A junctor gets zero length, starting and ending at that end. It is rewritten only when
		// its end differs, which avoids needless edits.
		if (isJunctor) {
			if (graph.getEndTime(v) == null || !after.equals(end(v)))
				write(v, after, after, edit);
		} else if (placed.contains(v) && graph.getPreferStartDate(v) == null && graph.getPreferEndDate(v) == null) {
			Workweek cal = calendar(v);
			int duration = duration(v);
			Slot start = startAt(after, duration, cal);
			// The entity only ever moves earlier.
			if (start.isBefore(start(v)))
				write(v, start, add(start, duration, cal), edit);
		}
	}
}
