package com.lannetia.app.project;

import com.lannetia.decisiongraph.DecisionGraph;
import com.lorrerel.GenericObjectList;
import com.lorrerel.graph.AbstractGraph;
import com.lorrerel.graph.Edge;
import com.lorrerel.graph.GraphElement;
import com.lorrerel.graph.Vertex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.undo.UndoableEdit;

/**
 * Base of the project schedulers. A run calls setup() once, then schedule() for each vertex, in
 * predecessor order going forward and successor order going backward. Only vertices the filter
 * admits are placed; the others (junctors, groups) are looked through to the entities behind them.
 * Times are working seconds of the entity's calendar: that of its first resource that has one,
 * else the standard workweek. An entity with a preferred start or end date is pinned to it.
 */
public abstract class Scheduler {
	/** Tells a scheduler which elements it may place. */
	public interface GraphElementFilter {
		boolean canSchedule(GraphElement element);
	}

	/** A point in working time: a day and the working seconds into it. */
	protected record Slot(FLDate date, int time) {
		boolean isBefore(Slot o) {
			// Dates compare first; times count only on the same day. A null date on either side
			// makes this false.
			return date.isEarlierThanDate(o.date) || (date.isEqualToDate(o.date) && time < o.time);
		}
	}

	/** The earliest start and latest finish placed in this run; null before anything is placed. */
	public FLDate mActualProjectStartDate;
	public FLTimeInterval mActualProjectStartTime;
	public FLDate mActualProjectFinishDate;
	public FLTimeInterval mActualProjectFinishTime;
	protected final GraphElementFilter filter;
	private final boolean forward;
	protected DecisionGraph graph;
	/** The vertices placed in this run: only their dates are this run's. */
	protected final Set<Vertex> placed = new HashSet<Vertex>();

	protected Scheduler(GraphElementFilter filter, boolean forward) {
		this.filter = filter;
		this.forward = forward;
	}

	/** Starts a run on graph (reverse is true for the reverse scheduler): forgets the last run. */
	public void setup(DecisionGraph graph, boolean reverse) {
		this.graph = graph;
		// Only this run's placements may bound later ones, so earlier runs are forgotten.
		placed.clear();
		mActualProjectStartDate = mActualProjectFinishDate = null;
		mActualProjectStartTime = mActualProjectFinishTime = null;
	}

	/**
	 * Places v when the filter admits it: going forward it starts when its placed predecessors
	 * have all ended (else at the project start), going backward it ends when its placed
	 * successors start (else at the project end). Writes its dates, times and actual duration,
	 * and flags the prefer-date error where a pinned entity overlaps its neighbours.
	 */
	public boolean schedule(AbstractGraph g, Vertex v, UndoableEdit edit) {
		if (!filter.canSchedule(v))
			return false;
		// The flag is cleared first and set again below if the overlap remains.
		if (graph.getPreferDateError(v))
			graph.setPreferDateError(v, false, edit);
		Workweek cal = calendar(v);
		int duration = duration(v);
		int day = cal.getHoursPerDayInSeconds();
		Object ps = graph.getPreferStartDate(v), pe = graph.getPreferEndDate(v);
		boolean pinned = ps != null || pe != null;
		Slot bound = null;
		// Forward, only placed predecessors bound the entity; backward, only placed successors.
		for (Vertex n : neighbours(v, !forward)) {
			if (placed.contains(n)) {
				Slot s = forward ? end(n) : start(n);
				// Forward takes the latest end; backward takes the earliest start.
				if (bound == null || (forward ? bound.isBefore(s) : s.isBefore(bound)))
					bound = s;
			}
		}
		Slot start, end;
		// Forward, only an entity with a preferred end and no preferred start is placed back from
		// its end. Backward, a preferred start wins only when there is no preferred end.
		if (forward ? ps == null && pe != null : pe != null || ps == null) {
			// A preferred end date ends the entity at the close of that working day.
			end = endAt(pe != null ? new Slot((FLDate) pe, day) : bound != null ? bound : projectEnd(), duration, cal);
			start = subtract(end, duration, cal);
		} else {
			// A preferred start date starts the entity at working time 0 of that day.
			start = startAt(ps != null ? new Slot((FLDate) ps, 0) : bound != null ? bound : projectStart(), duration, cal);
			end = add(start, duration, cal);
		}
		// A pinned entity is flagged when it starts before its predecessors end, or, going
		// backward, ends after its successors start.
		if (pinned && bound != null && (forward ? start.isBefore(bound) : bound.isBefore(end)))
			graph.setPreferDateError(v, true, edit);
		// Placed entities on the other side that now overlap this one are flagged too.
		for (Vertex n : neighbours(v, forward))
			if (placed.contains(n) && (forward ? start(n).isBefore(end) : start.isBefore(end(n))))
				graph.setPreferDateError(n, true, edit);
		write(v, start, end, edit);
		// The actual duration is stored in working seconds, as a Double.
		graph.setActualDuration(v, Double.valueOf(duration), edit);
		placed.add(v);
		// The start time is set together with the start date, so it is never null once the date is
		// set.
		if (mActualProjectStartDate == null || start.isBefore(new Slot(mActualProjectStartDate, mActualProjectStartTime.toSeconds()))) {
			mActualProjectStartDate = start.date();
			mActualProjectStartTime = new FLTimeInterval(start.time());
		}
		if (mActualProjectFinishDate == null || new Slot(mActualProjectFinishDate, mActualProjectFinishTime.toSeconds()).isBefore(end)) {
			mActualProjectFinishDate = end.date();
			mActualProjectFinishTime = new FLTimeInterval(end.time());
		}
		return true;
	}

	/**
	 * Appends the vertices in-adjacent to v in g that the filter admits, looking through the
	 * others (junctors) to the entities behind them, and returns into.
	 */
	public Vector<Vertex> appendInAdjacentEntities(AbstractGraph g, Vertex v, Vector<Vertex> into) {
		for (Vertex u : g.inAdjacents(v)) {
			// Each admitted vertex is appended once. This walk uses g, not the run's graph.
			if (into.contains(u))
				continue;
			if (filter.canSchedule(u))
				into.add(u);
			else
				appendInAdjacentEntities(g, u, into);
		}
		return into;
	}

	/** The entities after v (out true) or before it, looking through vertices the filter rejects. */
	protected List<Vertex> neighbours(Vertex v, boolean out) {
		List<Vertex> result = new ArrayList<Vertex>();
		collect(v, out, new HashSet<Vertex>(), result);
		return result;
	}

	private void collect(Vertex v, boolean out, Set<Vertex> seen, List<Vertex> into) {
		for (Edge e : out ? graph.outEdges(v, true) : graph.inEdges(v, true)) {
			Vertex u = out ? graph.target(e) : graph.source(e);
			// Each vertex is visited once, which also ends loops among the vertices looked
			// through.
			if (!seen.add(u))
				continue;
			if (filter.canSchedule(u))
				into.add(u);
			else
				collect(u, out, seen, into);
		}
	}

	/** An entity's resources: its "resource" attribute holds their IDs as a comma list. */
	protected List<Resource> resources(Vertex v) {
		List<Resource> result = new ArrayList<Resource>();
		GenericObjectList<Resource> all = graph.getResources();
		if (graph.getResource(v) instanceof String ids && all != null) {
			for (String id : ids.split(",")) {
				// Blank IDs are skipped, and IDs that give no resource are left out. Non-numeric
				// text throws NumberFormatException.
				Resource r = id.isBlank() ? null : all.get(Integer.parseInt(id.trim()));
				if (r != null)
					result.add(r);
			}
		}
		return result;
	}

	protected Workweek calendar(Vertex v) {
		GenericObjectList<Workweek> calendars = graph.getCalendars();
		for (Resource r : resources(v)) {
			// The first resource in the list whose calendar exists decides, so the order in the
			// list matters.
			Workweek w = calendars.get(r.getCalendarID());
			if (w != null)
				return w;
		}
		return (Workweek) graph.getWorkweek();
	}

	/**
	 * The working seconds v takes: its effort as its assignment mode spreads it over its
	 * resources' units, each resource's utilization times the entity's (each resource works on it
	 * full time). Without resources the entity's utilization (default 1) is the units; no effort
	 * takes no time.
	 */
	protected int duration(Vertex v) {
		if (!(graph.getEffort(v) instanceof FLTimeInterval effort))
			return 0;
		Object mode = graph.getResourceAssignment(v);
		// Fixed duration ignores both the resources and the utilization.
		if (mode == ResourceAssignment.ASSIGN_FIXED_DURATION)
			return effort.toSeconds();
		double util = graph.getUtilization(v) instanceof Number n ? n.doubleValue() : 1.0;
		double total = 0, least = Double.MAX_VALUE;
		for (Resource r : resources(v)) {
			double units = r.getUtilization() * util;
			total += units;
			least = Math.min(least, units);
		}
		// Without resources, or with all units at zero, the entity's own utilization is the units.
		if (total == 0)
			total = least = util;
		// For 28800 s of effort with resources at 1.0 and 0.5 and a utilization of 1: fixed effort
		// gives 28800 / 1.5 = 19200 s; fixed units gives 28800 / 0.5 = 57600 s.
		double units = mode == ResourceAssignment.ASSIGN_FIXED_UNITS ? least : total;
		// Units are floored at 0.01, so a duration is at most 100 times its effort and never
		// divides by zero.
		return (int) Math.round(effort.toSeconds() / Math.max(units, 0.01));
	}

	protected Slot start(Vertex v) {
		// This needs the start date and time to be set, as write() sets them for every placed
		// vertex.
		return new Slot((FLDate) graph.getStartDate(v), ((FLTimeInterval) graph.getStartTime(v)).toSeconds());
	}

	protected Slot end(Vertex v) {
		return new Slot((FLDate) graph.getEndDate(v), ((FLTimeInterval) graph.getEndTime(v)).toSeconds());
	}

	protected void write(Vertex v, Slot start, Slot end, UndoableEdit edit) {
		graph.setStartDate(v, start.date(), edit);
		graph.setStartTime(v, new FLTimeInterval(start.time()), edit);
		graph.setEndDate(v, end.date(), edit);
		graph.setEndTime(v, new FLTimeInterval(end.time()), edit);
	}

	private Slot projectStart() {
		Object t = graph.getProjectStartTime();
		// Without a start time, the project starts at working time 0.
		return new Slot((FLDate) graph.getProjectStartDate(), t != null ? ((FLTimeInterval) t).toSeconds() : 0);
	}

	/** With no end time, the project ends after one full day of the standard calendar. */
	private Slot projectEnd() {
		Object d = graph.getProjectEndDate(), t = graph.getProjectEndTime();
		// Without an end date, the project start date stands in.
		return new Slot((FLDate) (d != null ? d : graph.getProjectStartDate()),
			t != null ? ((FLTimeInterval) t).toSeconds() : ((Workweek) graph.getWorkweek()).getHoursPerDayInSeconds());
	}

	/** The first point at or after s where work of the given duration can start in cal. */
	protected static Slot startAt(Slot s, int duration, Workweek cal) {
		FLDate d = s.date();
		int t = s.time();
		// && binds first. Work of some length cannot start at or after the day's end, and nothing
		// starts on a non-workday; either case moves to time 0 of the next workday.
		if (duration > 0 && t >= cal.getHoursPerDayInSeconds() || !cal.isWorkday(d)) {
			d = cal.nextWorkday(d, 1);
			t = 0;
		}
		return new Slot(d, t);
	}

	/** The last point at or before s where work of the given duration can end in cal. */
	protected static Slot endAt(Slot s, int duration, Workweek cal) {
		int day = cal.getHoursPerDayInSeconds();
		FLDate d = s.date();
		// A time past the day's length is clamped to the day's end.
		int t = Math.min(s.time(), day);
		// Work of some length cannot end at time 0, and nothing ends on a non-workday; either case
		// moves to the end of the previous workday.
		if (duration > 0 && t <= 0 || !cal.isWorkday(d)) {
			d = cal.nextWorkday(d, -1);
			t = day;
		}
		return new Slot(d, t);
	}

	/** The end of work of the given duration starting at start (as startAt gives it). */
	protected static Slot add(Slot start, int duration, Workweek cal) {
		int day = cal.getHoursPerDayInSeconds();
		FLDate d = start.date();
		int t = start.time();
		// In an 8-hour day (28800 s), 4 hours (14400) starting at 21600 use 7200 s, then end at
		// 7200 on the next workday. Work that fills the day exactly ends that same day.
		while (t + duration > day) {
			duration -= day - t;
			d = cal.nextWorkday(d, 1);
			t = 0;
		}
		return new Slot(d, t + duration);
	}

	/** The start of work of the given duration ending at end (as endAt gives it). */
	protected static Slot subtract(Slot end, int duration, Workweek cal) {
		FLDate d = end.date();
		int t = end.time();
		// With an end at 7200 and 14400 s of work, 7200 s are used, and work starts at 28800 −
		// 7200 = 21600 on the previous workday. Work that exactly fills the time before its end
		// starts at 0 that day.
		while (duration > t) {
			duration -= t;
			d = cal.nextWorkday(d, -1);
			t = cal.getHoursPerDayInSeconds();
		}
		return new Slot(d, t - duration);
	}
}
