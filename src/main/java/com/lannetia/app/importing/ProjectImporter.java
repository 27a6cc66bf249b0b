/*
 * Reads the file through MPXJ, then fills the graph in passes that feed one another through shared
 * maps: calendars become workweeks whose IDs the resources then take, resources get IDs that tasks
 * then list, and tasks become vertices that the relations then connect. Project dates and the
 * schedule basis come last, and finish closes the single undo step.
 */
package com.lannetia.app.importing;

import com.lannetia.app.FLDocument;
import com.lannetia.app.project.FLDate;
import com.lannetia.app.project.FLTimeInterval;
import com.lannetia.app.project.Resource;
import com.lannetia.app.project.ScheduleBasis;
import com.lannetia.app.project.Workweek;
import com.lannetia.decisiongraph.DecisionGraph;
import com.lannetia.logicgraph.entityclass.Domain;
import com.lannetia.logicgraph.entityclass.DomainManager;
import com.lannetia.logicgraph.entityclass.EntityClass;
import com.lorrerel.graph.Vertex;

import java.io.File;
import java.io.IOException;
import java.time.DayOfWeek;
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
import net.sf.mpxj.ResourceAssignment;
import net.sf.mpxj.ScheduleFrom;
import net.sf.mpxj.Task;
import net.sf.mpxj.TimeUnit;
import net.sf.mpxj.reader.UniversalProjectReader;

/**
 * Reads a project file (any format MPXJ reads) into a document: tasks become entities (name,
 * notes, work as effort, completion, resources), summary tasks groups, links between tasks edges;
 * calendars, resources, the project start (or finish) and schedule basis come along. The
 * file's default calendar replaces the standard one.
 */
public class ProjectImporter {
	/**
	 * pmClasses looks these names up, adding the domain or classes when they are missing.
	 */
	public static final String PM_DOMAIN = "Project Management", PM_TASK = "Task", PM_MILESTONE = "Milestone";

	private ProjectImporter() {
	}

	public static void importInto(FLDocument doc, File file, DiagramImportAttributes attrs) throws Exception {
		if (attrs == null)
			attrs = new DiagramImportAttributes();
		ProjectFile pf = new UniversalProjectReader().read(file);
		// MPXJ yields null when it recognises no format, which is reported as an IOException.
		if (pf == null)
			throw new IOException("Not a project file: " + file.getName());
		GraphBuilder b = new GraphBuilder(doc, "Import Project");
		DecisionGraph g = b.graph;
		Map<ProjectCalendar, Integer> calendars = new HashMap<ProjectCalendar, Integer>();
		for (ProjectCalendar c : pf.getCalendars()) {
			// The default calendar takes ID 1, the standard calendar's, and so replaces it; every
			// other calendar gets a fresh ID.
			int id = c == pf.getDefaultCalendar() ? 1 : g.nextCID();
			int mask = 0;
			double hours = 0;
			for (DayOfWeek d : DayOfWeek.values()) {
				if (c.isWorkingDay(d)) {
					// DayOfWeek counts Monday 1 to Sunday 7, so modulo 7 puts Sunday on bit 1 and
					// Saturday on bit 64, as in FLDate.weekdayMask; Monday to Friday gives 62.
					mask |= 1 << (d.getValue() % 7);
					double dayHours = 0;
					for (LocalTimeRange r : c.getHours(d))
						dayHours += r.getDurationAsMilliseconds() / 3600000.0;
					// Hours per day is the longest working day: 8:00 to 12:00 plus 13:00 to 17:00
					// gives 8. A calendar without hours falls back to 8.
					hours = Math.max(hours, dayHours);
				}
			}
			g.setCalendar(new Workweek(id, mask, hours > 0 ? hours : 8, null, c.getName()), b.step);
			calendars.put(c, id);
		}
		Map<net.sf.mpxj.Resource, Integer> resources = new HashMap<net.sf.mpxj.Resource, Integer>();
		for (net.sf.mpxj.Resource r : pf.getResources()) {
			// Unnamed resources are skipped, so their assignments are dropped later because they
			// are not in the map.
			if (r.getName() == null)
				continue;
			Integer cal = calendars.get(r.getCalendar());
			// Each resource gets full utilization, and a calendar that was not imported falls back
			// to ID 1.
			Resource res = new Resource(g.nextRID(), r.getName(), r.getNotes(), 1.0, cal != null ? cal : 1);
			g.setResource(res, b.step);
			resources.put(r, res.getResourceID());
		}
		// A null array makes GraphBuilder give each entity the default class.
		EntityClass[] classes = attrs.importPMDomain() ? pmClasses(doc.getDomainManager()) : null;
		Map<Task, Vertex> vertices = new HashMap<Task, Vertex>();
		for (Task t : pf.getChildTasks()) {
			// The task with ID 0 is left out unless the attributes ask for it, and its children
			// are added at the top level instead.
			if (t.getID() != null && t.getID() == 0 && !attrs.includeImplicitTopGroup()) {
				for (Task c : t.getChildTasks())
					add(b, c, classes, resources, vertices);
			} else {
				add(b, t, classes, resources, vertices);
			}
		}
		// Edges come only after all vertices exist; each relation becomes a plain edge from
		// predecessor to task, and links touching a summary task, now a group, are dropped.
		for (Map.Entry<Task, Vertex> e : vertices.entrySet())
			for (Relation r : e.getKey().getPredecessors()) {
				Vertex p = vertices.get(r.getPredecessorTask());
				if (p != null && g.isEntity(p) && g.isEntity(e.getValue()))
					g.connect(p, e.getValue(), null, b.step);
			}
		ProjectProperties pp = pf.getProjectProperties();
		boolean fromFinish = pp.getScheduleFrom() == ScheduleFrom.FINISH;
		// The start date is set whenever present; the finish date is set only when scheduling from
		// the finish.
		if (pp.getStartDate() != null)
			g.setProjectStartDate(new FLDate(pp.getStartDate().toLocalDate()), b.step);
		if (fromFinish && pp.getFinishDate() != null)
			g.setProjectEndDate(new FLDate(pp.getFinishDate().toLocalDate()), b.step);
		g.setScheduleBasis(fromFinish ? ScheduleBasis.END_DATE : ScheduleBasis.START_DATE, b.step);
		b.finish();
	}

	/** The vertex of a task: a group of its children's vertices for a summary task, else an entity. */
	private static Vertex add(GraphBuilder b, Task t, EntityClass[] classes, Map<net.sf.mpxj.Resource, Integer> resources, Map<Task, Vertex> vertices) {
		DecisionGraph g = b.graph;
		// A missing name becomes an empty title.
		String name = t.getName() != null ? t.getName() : "";
		Vertex v;
		if (t.hasChildTasks()) {
			List<Vertex> members = new ArrayList<Vertex>();
			// Children are built first so the group can hold them, and each one is recorded in
			// vertices as well.
			for (Task c : t.getChildTasks())
				members.add(add(b, c, classes, resources, vertices));
			v = b.group(name, members, t.getNotes());
		} else {
			// Without work the duration stands in for it.
			Duration work = t.getWork() != null ? t.getWork() : t.getDuration();
			// Converted to hours using the project's properties; 16 hours is stored below as 57600
			// seconds.
			double hours = work == null ? 0 : work.convertUnits(TimeUnit.HOURS, t.getParentFile().getProjectProperties()).getDuration();
			// A flagged milestone or zero work picks the milestone class, index 1, and other tasks
			// the task class, index 0.
			boolean milestone = t.getMilestone() || (work != null && hours == 0);
			v = b.entity(name, classes == null ? null : classes[milestone ? 1 : 0], t.getNotes());
			if (work != null)
				g.setEffort(v, new FLTimeInterval((int) Math.round(hours * 3600)), b.step);
			if (t.getPercentageComplete() != null)
				g.setCompletion(v, t.getPercentageComplete().doubleValue() / 100, b.step);
			StringBuilder ids = new StringBuilder();
			// Builds the comma list of imported resource IDs, for example "2,5", that the resource
			// attribute holds.
			for (ResourceAssignment a : t.getResourceAssignments())
				if (resources.containsKey(a.getResource()))
					ids.append(ids.length() > 0 ? "," : "").append(resources.get(a.getResource()));
			if (ids.length() > 0)
				g.setResource(v, ids.toString(), b.step);
		}
		vertices.put(t, v);
		return v;
	}

	/** The task and milestone classes of the project-management domain, added when missing. */
	static EntityClass[] pmClasses(DomainManager dm) {
		Domain d = dm.domainForName(PM_DOMAIN);
		if (d == null)
			dm.addDomain(d = new Domain(PM_DOMAIN), -1);
		EntityClass[] result = new EntityClass[2];
		String[] names = { PM_TASK, PM_MILESTONE };
		for (int i = 0; i < 2; i++) {
			// When several classes share the name, the last one found is used.
			for (EntityClass ec : d.classes())
				if (ec.getName().equals(names[i]))
					result[i] = ec;
			if (result[i] == null)
				d.addClass(result[i] = new EntityClass(names[i], null, false), -1);
		}
		return result;
	}
}
