/*
 * Checks the DecisionGraph scheduler and its project types: forward and backward scheduling,
 * resource units and assignment modes, calendars with undo and XML persistence, effort conversion,
 * workday masks and date comparison. Each test starts from a graph whose workweek 1 is Monday to
 * Friday at 8 hours. Dates and durations are computed only when operate runs, so schedule
 * assertions follow that call.
 */
package com.lannetia.app.project;

import static org.junit.jupiter.api.Assertions.*;

import com.lannetia.decisiongraph.DecisionGraph;
import com.lorrerel.graph.Vertex;

import java.util.List;

import javax.swing.undo.CompoundEdit;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class SchedulingTest {
	/**
	 * All times here are seconds.
	 */
	static final int H = 3600;
	final DecisionGraph g = new DecisionGraph();

	SchedulingTest() {
		g.setWorkweek(new Workweek(1, Workweek.MONDAY_TO_FRIDAY, 8, null, "Standard"), null);
	}

	Vertex entity(int hours) {
		Vertex v = g.addEntity(null, null);
		g.setEffort(v, new FLTimeInterval(hours * H), null);
		return v;
	}

	/**
	 * Start and end times are seconds into the day, so 8 * H marks the end of an 8-hour workday.
	 */
	void assertSpan(Vertex v, FLDate sd, int st, FLDate ed, int et) {
		assertEquals(sd, g.getStartDate(v));
		assertEquals(new FLTimeInterval(st), g.getStartTime(v));
		assertEquals(ed, g.getEndDate(v));
		assertEquals(new FLTimeInterval(et), g.getEndTime(v));
	}

	static FLDate march(int day) {
		return new FLDate(2026, 3, day);
	}

	@Test
	void forwardFromStartDate() {
		Vertex a = entity(16), c = entity(4), b = entity(8), late = entity(8), early = entity(8);
		Vertex j = g.addJunctor(null, null);
		g.connect(a, j, null, null);
		g.connect(c, j, null, null);
		g.connect(j, b, null, null);
		g.connect(a, late, null, null);
		// late must follow A, which ends on march(6), so its preferred march(5) start cannot hold.
		// early prefers march(4), before the project starts, so both report a prefer-date error.
		g.setPreferStartDate(late, march(5), null);
		g.setPreferStartDate(early, march(4), null);
		Vertex group = g.addGroup(List.of(a, c), null);
		// At 0.5 units, B's 8 hours of effort take 16 hours of duration, two workdays.
		g.setResource(new Resource(1, "Half", null, 0.5, 1), null);
		g.setResource(b, "1", null);
		g.setProjectStartDate(march(5), null);
		g.operate(null);
		// Thursday start: A takes Thu-Fri, B (8 h at half time) Mon-Tue after the weekend.
		assertSpan(a, march(5), 0, march(6), 8 * H);
		assertSpan(c, march(5), 0, march(5), 4 * H);
		// The junctor takes no time and sits at the later end of its inputs: A at 8 * H on
		// march(6), against C at 4 * H on march(5).
		assertSpan(j, march(6), 8 * H, march(6), 8 * H);
		assertSpan(b, march(9), 0, march(10), 8 * H);
		// The group spans the earliest start and the latest end of its members.
		assertSpan(group, march(5), 0, march(6), 8 * H);
		assertEquals(16.0 * H, g.getActualDuration(b));
		assertEquals(march(10), g.getProjectEndDate());
		assertTrue(g.getPreferDateError(early));
		assertTrue(g.getPreferDateError(late));
		assertFalse(g.getPreferDateError(b));
	}

	@Test
	void reverseFromFinishDateWithDrift() {
		Vertex a = entity(8), b = entity(16), c = entity(4), d = entity(8);
		g.connect(a, b, null, null);
		g.connect(a, c, null, null);
		g.connect(b, d, null, null);
		g.connect(c, d, null, null);
		// Scheduling runs backward from the project end date, and the computed start replaces the
		// march(1) start set here.
		g.setScheduleBasis(ScheduleBasis.END_DATE, null);
		g.setProjectStartDate(march(1), null);
		g.setProjectEndDate(march(13), null);
		g.operate(null);
		// D fills the last day, B's 16 hours take the two days before it, and A takes the day
		// before B.
		assertSpan(d, march(13), 0, march(13), 8 * H);
		assertSpan(b, march(11), 0, march(12), 8 * H);
		assertSpan(a, march(10), 0, march(10), 8 * H);
		// C was placed late, ending when D starts, then drifted to right after A.
		assertSpan(c, march(11), 0, march(11), 4 * H);
		assertEquals(march(10), g.getProjectStartDate());
		assertFalse(g.getPreferDateError(c));
	}

	@Test
	void resourcesAndCalendarsUndoableAndSaved() throws Exception {
		// One CompoundEdit collects all the changes, so a single undo or redo reverts or replays
		// them together.
		CompoundEdit edit = new CompoundEdit();
		Resource r = new Resource(1, "Ann", "lead", 0.5, 2);
		g.setCalendar(new Workweek(2, "Night", 1 | 64, 6), edit);
		g.setResource(r, edit);
		// Setting a resource with an existing ID replaces it. Adding Bob and then deleting him
		// leaves no resource 2.
		g.setResource(new Resource(1, "Ann B", "lead", 1, 2), edit);
		g.setResource(new Resource(2, "Bob", null, 1, 1), edit);
		g.deleteResource(new Resource(2, "Bob", null, 1, 1), edit);
		edit.end();
		assertEquals("Ann B", g.getResources().get(1).getName());
		assertNull(g.getResources().get(2));
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		DecisionGraph copy = new DecisionGraph(g.toElement(doc, true));
		assertEquals("Ann B", copy.getResources().get(1).getName());
		assertEquals(2, copy.getResources().get(1).getCalendarID());
		Workweek night = copy.getCalendars().get(2);
		assertEquals("Night", night.getName());
		assertEquals(65, night.getWorkdayMask());
		assertEquals(6, night.getHoursPerDay());
		// After calendar 2 is saved, the reloaded graph hands out 3 as its next calendar ID.
		assertEquals(3, copy.nextCID);
		edit.undo();
		assertNull(g.getResources().get(1));
		assertNull(g.getCalendars().get(2));
		edit.redo();
		assertEquals("Ann B", g.getResources().get(1).getName());
	}

	@Test
	void effortConvertsAtEightHoursADay() {
		Vertex v = g.addEntity(null, null);
		// A plain double is read as calendar seconds, so one full day of 86400 becomes one 8-hour
		// workday. In the other direction, 4 hours is stored as half of 86400.
		g.setEffort(v, 86400.0, null);
		assertEquals(new FLTimeInterval(8 * H), g.getEffort(v));
		g.setEffort(v, new FLTimeInterval(4 * H), null);
		assertEquals(43200.0, g.getAttribute(v, "effort"));
		// Converting 4 hours to a time interval at 6 hours a day and back gives the same number of
		// seconds.
		assertEquals(4 * H, FLTimeInterval.fromSeconds(new FLTimeInterval(4 * H).toTimeInterval(6), 6).toSeconds());
	}

	@Test
	void weekdayMasksAndHolidays() {
		Workweek w = new Workweek(1, Workweek.MONDAY_TO_FRIDAY, 8, List.of(march(10)), null);
		assertTrue(w.isWorkday(march(9)));
		assertFalse(w.isWorkday(march(7)), "Saturday");
		assertFalse(w.isWorkday(march(8)), "Sunday");
		assertFalse(w.isWorkday(march(10)), "holiday");
		// Stepping forward from Monday march(9) skips the holiday on march(10). Stepping back
		// skips the weekend to Friday march(6).
		assertEquals(march(11), w.nextWorkday(march(9), 1));
		assertEquals(march(6), w.nextWorkday(march(9), -1));
		assertTrue(new Workweek(2, "none", 0, 8).isWorkday(march(7)), "an empty mask counts every day");
		assertEquals(1, march(1).weekdayMask());
		assertEquals(64, march(7).weekdayMask());
	}

	@Test
	void dateComparisons() {
		FLDate d = march(5);
		// An anonymous subclass still compares equal and hashes the same, so equality does not
		// depend on the exact class.
		FLDate sub = new FLDate(d) {};
		assertEquals(d, sub);
		assertEquals(d.hashCode(), sub.hashCode());
		assertTrue(d.isEqualToDate(new FLDate("2026-03-05")));
		assertTrue(FLDate.distantPast().isEarlierThanDate(d));
		assertTrue(march(6).isLaterThanDate(d));
		// A null date makes all three comparisons false.
		assertFalse(d.isLaterThanDate(null) || d.isEarlierThanDate(null) || d.isEqualToDate(null));
	}

	@Test
	void assignmentModesSetDuration() {
		g.setResource(new Resource(1, "A", null, 0.5, 1), null);
		g.setResource(new Resource(2, "B", null, 1, 1), null);
		Vertex v = entity(12);
		g.setResource(v, "1,2", null);
		g.setProjectStartDate(march(2), null);
		g.operate(null);
		assertEquals(8.0 * H, g.getActualDuration(v), "fixed effort: 12 h over 1.5 units");
		g.setResourceAssignment(v, ResourceAssignment.ASSIGN_FIXED_UNITS, null);
		g.operate(null);
		// Under fixed units each resource works at its own rate, so 12 hours at 0.5 units take 24
		// hours.
		assertEquals(24.0 * H, g.getActualDuration(v), "fixed units: the half-time resource sets it");
		g.setResourceAssignment(v, ResourceAssignment.ASSIGN_FIXED_DURATION, null);
		g.operate(null);
		// Under fixed duration the effort of 12 hours becomes the duration, whatever the units.
		assertEquals(12.0 * H, g.getActualDuration(v));
		assertEquals(ResourceAssignment.ASSIGN_FIXED_DURATION, g.getResourceAssignment(v));
	}
}
