/*
 * Builds an MPXJ ProjectFile from the document's graph and hands it to MPXJ's MS Project XML or
 * MPX writer. project sets the properties, then creates one calendar per workweek and the
 * resources keyed by resource ID. Next it makes the tasks by a recursive walk over groups, and
 * only then adds predecessor links, because each link looks up its predecessor's task in the
 * vertex-to-task map. Each date is turned into a clock time by treating the working time as
 * seconds after the standard calendar's day start.
 */
package com.lannetia.app.export;

import com.lannetia.app.FLDocument;
import com.lannetia.app.project.FLDate;
import com.lannetia.app.project.FLTimeInterval;
import com.lannetia.app.project.Resource;
import com.lannetia.app.project.ScheduleBasis;
import com.lannetia.app.project.Workweek;
import com.lannetia.decisiongraph.DecisionGraph;
import com.lorrerel.graph.Edge;
import com.lorrerel.graph.Vertex;

import java.io.File;
import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.mpxj.Duration;
import net.sf.mpxj.LocalTimeRange;
import net.sf.mpxj.ProjectCalendar;
import net.sf.mpxj.ProjectFile;
import net.sf.mpxj.ProjectProperties;
import net.sf.mpxj.Relation;
import net.sf.mpxj.RelationType;
import net.sf.mpxj.ScheduleFrom;
import net.sf.mpxj.Task;
import net.sf.mpxj.TimeUnit;
import net.sf.mpxj.mpx.MPXWriter;
import net.sf.mpxj.mspdi.MSPDIWriter;

/**
 * The project as MS Project XML or MPX (through MPXJ): entities become tasks (title, effort as
 * work, duration, dates, completion, notes, resource assignments), groups summary tasks, edges
 * finish-to-start links (looking through junctors), calendars and resources their own. With a
 * round-trip option each task's text field (Text1 or Text10) holds its element ID.
 */
public class ProjectExports {
	private ProjectExports() {
	}

	public static void writeXML(FLDocument doc, File file, MSProjectExportAttributes attrs) throws Exception {
		new MSPDIWriter().write(project(doc, attrs), file);
	}

	public static void writeMPX(FLDocument doc, File file, MSProjectExportAttributes attrs) throws Exception {
		new MPXWriter().write(project(doc, attrs), file);
	}

	/** Concerto reads the project interchange format, MS Project XML. */
	public static void writeConcerto(FLDocument doc, File file) throws Exception {
		// A null attribute map means no round-trip text field is filled.
		writeXML(doc, file, null);
	}

	/** The clock time of working time 0: 9:00, earlier for days too long for that. */
	public static LocalTime dayStart(Workweek w) {
		// The start stays at 9:00 unless the workday would then run past 23:59. With 8 hours
		// (28800 s), min(32400, 86340 - 28800) gives 32400, which is 9:00. With 16 hours (57600
		// s), 86340 - 57600 gives 28740, which is 7:59. With 24 hours the result is -60, which is
		// clamped to 0:00.
		return LocalTime.ofSecondOfDay(Math.max(0, Math.min(9 * 3600, 24 * 3600 - 60 - w.getHoursPerDayInSeconds())));
	}

	public static ProjectFile project(FLDocument doc, MSProjectExportAttributes attrs) {
		DecisionGraph g = doc.graph();
		ProjectFile pf = new ProjectFile();
		Workweek standard = (Workweek) g.getWorkweek();
		ProjectProperties pp = pf.getProjectProperties();
		pp.setProjectTitle(doc.getTitle());
		pp.setAuthor(doc.getAuthor());
		pp.setDefaultStartTime(dayStart(standard));
		// Integer division drops leftover seconds; 8.5 hours (30600 s) gives 510 minutes.
		pp.setMinutesPerDay(standard.getHoursPerDayInSeconds() / 60);
		// Only END_DATE schedules from the finish; every other basis schedules from the start.
		pp.setScheduleFrom(g.getScheduleBasis() == ScheduleBasis.END_DATE ? ScheduleFrom.FINISH : ScheduleFrom.START);
		pp.setStartDate(time(standard, g.getProjectStartDate(), g.getProjectStartTime()));
		pp.setFinishDate(time(standard, g.getProjectEndDate(), g.getProjectEndTime()));
		Map<Integer, ProjectCalendar> calendars = new HashMap<Integer, ProjectCalendar>();
		for (Workweek w : g.getCalendars().elements()) {
			ProjectCalendar c = pf.addCalendar();
			c.setName(w.getName() != null ? w.getName() : "Standard");
			LocalTime from = dayStart(w);
			for (DayOfWeek d : DayOfWeek.values()) {
				// DayOfWeek runs from Monday as 1 to Sunday as 7, and % 7 turns Sunday into 0. So
				// mask bit 0 is Sunday and bits 1 to 6 are Monday to Saturday; a Monday-to-Friday
				// mask is 0b0111110, which is 62.
				boolean working = (w.getWorkdayMask() & (1 << (d.getValue() % 7))) != 0;
				c.setWorkingDay(d, working);
				if (working)
					c.addCalendarHours(d).add(new LocalTimeRange(from, from.plusSeconds(w.getHoursPerDayInSeconds())));
			}
			for (FLDate h : w.getHolidays())
				c.addCalendarException(h.localDate());
			calendars.put(w.getCalendarID(), c);
		}
		// The workweek with calendar ID 1 becomes the default. If no workweek has that ID, the
		// default is set to null.
		pf.setDefaultCalendar(calendars.get(1));
		Map<Integer, net.sf.mpxj.Resource> resources = new HashMap<Integer, net.sf.mpxj.Resource>();
		if (g.getResources() != null) {
			for (Resource r : g.getResources().elements()) {
				net.sf.mpxj.Resource mr = pf.addResource();
				mr.setName(r.getName());
				mr.setNotes(r.getDescription());
				// A resource whose calendar ID matches no workweek gets a null calendar.
				mr.setCalendar(calendars.get(r.getCalendarID()));
				resources.put(r.getResourceID(), mr);
			}
		}
		Map<Vertex, Task> tasks = new HashMap<Vertex, Task>();
		// Every task in the tree is created before any link, because links look up their
		// predecessor's Task in the map.
		addTasks(pf, null, null, doc, attrs == null ? null : attrs.roundtrip(), tasks, resources, standard);
		// Only entity tasks get links; summary tasks for groups get none. Each predecessor entity
		// found becomes one finish-to-start relation.
		for (Map.Entry<Vertex, Task> t : tasks.entrySet())
			if (g.isEntity(t.getKey()))
				for (Vertex p : predecessors(g, t.getKey(), new ArrayList<Vertex>()))
					t.getValue().addPredecessor(new Relation.Builder().predecessorTask(tasks.get(p)).type(RelationType.FINISH_START));
		return pf;
	}

	/** The tasks of the entities and groups directly in group (null: at the top), in graph order. */
	private static void addTasks(ProjectFile pf, Task parent, Vertex group, FLDocument doc, MSProjectExportAttributes.RoundtripOptions rt,
			Map<Vertex, Task> tasks, Map<Integer, net.sf.mpxj.Resource> resources, Workweek standard) {
		DecisionGraph g = doc.graph();
		for (Vertex v : g.orderedVertices()) {
			// Each call scans all ordered vertices and keeps those whose parent is this group,
			// compared by identity. This way nesting follows parent links, and junctors never
			// become tasks.
			if (g.parent(v) != group || g.isJunctor(v))
				continue;
			// Tasks in a group become subtasks of the group's task; top-level tasks are added
			// straight to the file.
			Task t = parent != null ? parent.addTask() : pf.addTask();
			tasks.put(v, t);
			t.setName(doc.titleForElement(v.eid()));
			t.setNotes(doc.annotationForElement(v.eid()));
			// With HighCustomFields, for example, the element ID is written as text into text
			// field 10.
			if (rt != null)
				t.setText(rt.textField, Long.toString(v.eid().id()));
			t.setStart(time(standard, g.getStartDate(v), g.getStartTime(v)));
			t.setFinish(time(standard, g.getEndDate(v), g.getEndTime(v)));
			// Summary tasks get a name, notes and dates, but no work, duration, completion or
			// assignments. Their children are added before the group's next sibling.
			if (g.isGroup(v)) {
				t.setSummary(true);
				addTasks(pf, t, v, doc, rt, tasks, resources, standard);
				continue;
			}
			FLTimeInterval effort = (FLTimeInterval) g.getEffort(v);
			if (effort != null)
				t.setWork(Duration.getInstance(effort.toDouble(), TimeUnit.HOURS));
			// Zero effort marks a milestone; a missing effort does not.
			t.setMilestone(effort != null && effort.toSeconds() == 0);
			Object duration = g.getActualDuration(v);
			// The duration is read as seconds and sent as hours, so 5400 becomes 1.5 hours. A
			// value that is not a number leaves the duration unset.
			if (duration instanceof Number n)
				t.setDuration(Duration.getInstance(n.doubleValue() / 3600, TimeUnit.HOURS));
			// Completion is scaled by 100, so 0.25 becomes 25 percent.
			t.setPercentageComplete(100 * ((Number) g.getCompletion(v)).doubleValue());
			// A missing or non-numeric utilization counts as 1.
			double util = g.getUtilization(v) instanceof Number n ? n.doubleValue() : 1;
			Resource[] rs = doc.getResources(v.eid());
			if (rs != null)
				for (Resource r : rs)
					t.addResourceAssignment(resources.get(r.getResourceID())).setUnits(100 * r.getUtilization() * util);
		}
	}

	/** The entities before v, looking through junctors. */
	private static List<Vertex> predecessors(DecisionGraph g, Vertex v, List<Vertex> into) {
		// into gathers results across the recursion. Entity sources are added once each, even when
		// several paths reach them, as with A→J→B plus A→B. Junctor sources are walked further
		// back, and any other source is ignored.
		for (Edge e : g.inEdges(v, true)) {
			Vertex p = g.source(e);
			if (g.isEntity(p) && !into.contains(p))
				into.add(p);
			else if (g.isJunctor(p))
				predecessors(g, p, into);
		}
		return into;
	}

	/** A date and working time as a clock time of the standard calendar; null without a date. */
	private static LocalDateTime time(Workweek standard, Object date, Object time) {
		// A missing date, or one that is not an FLDate, yields null, which leaves that MPXJ date
		// unset.
		if (!(date instanceof FLDate d))
			return null;
		// The working time is added in seconds to the standard day start, so 9:00 plus 7200 gives
		// 11:00 on that date. Without an FLTimeInterval the day start itself is used. The standard
		// calendar is used even for resources on other calendars.
		return d.localDate().atTime(dayStart(standard)).plusSeconds(time instanceof FLTimeInterval t ? t.toSeconds() : 0);
	}
}
