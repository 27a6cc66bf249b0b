/*
 * Checks the chart view of a small scheduled project in which entity a leads to b, b sits inside
 * group g, and efforts of two days and one day are set in seconds. Each test runs on the event
 * thread, reads the chart's rows and the frames of its shapes, and compares them with the
 * scheduled dates. Some tests first change the document and call documentChanged or
 * syncToAttributes so that the shapes follow the change.
 */
package com.lannetia.display;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lannetia.app.FLApplication;
import com.lannetia.app.FLDocument;
import com.lorrerel.app.platform.ApplicationPlatform;
import com.lannetia.app.project.FLDate;
import com.lorrerel.geom.Rect2;
import com.lorrerel.graph.EID;
import com.lorrerel.graphics.ColorRGB;

import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The chart view: rows, bars placed by the schedule, milestones, updates and tooltips. */
class ChartComponentTest {
	/**
	 * Seconds in one day; efforts are given in seconds.
	 */
	private static final int DAY = 24 * 3600;
	private FLDocument doc;
	private ChartComponent chart;
	private EID a, b, g;

	/** Shapes change only on the event thread. */
	static void edt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	@BeforeAll
	static void app() {
		if (FLApplication.myApp() == null) {
			ApplicationPlatform.install();
			new FLApplication();
		}
	}

	/** a -> b, b inside group g; project management on, starting Monday 2 March 2026. */
	@BeforeEach
	void document() throws Exception {
		edt(() -> {
			doc = (FLDocument) FLApplication.myApp().newDocument();
			doc.addEntity(true, true);
			a = doc.selection().iterator().next();
			doc.addEntity(true, true);
			b = doc.selection().iterator().next();
			doc.groupSelection();
			g = doc.selection().iterator().next();
			doc.setProjectManagementVisible(true);
			doc.setProjectStartDate(new FLDate(2026, 3, 2));
			doc.setCollectionEffort(Set.of(a), true, 2 * DAY);
			doc.setCollectionEffort(Set.of(b), true, DAY);
			chart = doc.getChartComponent();
			// The chart's rows and shapes are rebuilt here after all the edits above, so every
			// test starts from a current chart.
			chart.documentChanged();
		});
	}

	private Rect2 bar(EID eid) {
		return chart.shapeForKey(eid).frame();
	}

	@Test
	void rowsFollowGraphOrderWithMembersAfterTheirGroup() throws Exception {
		edt(() -> {
			List<ChartComponent.Row> rows = chart.getRows();
			// The group's row follows a and comes before its member b, and b is indented one level
			// under it.
			assertEquals(List.of(a, g, b), rows.stream().map(r -> r.eid).toList());
			assertEquals(1, rows.get(2).depth);
			assertTrue(rows.get(1).group);
		});
	}

	@Test
	void barsArePlacedByScheduledDates() throws Exception {
		edt(() -> {
			assertEquals(chart.xForDate(new FLDate(2026, 3, 2), new com.lannetia.app.project.FLTimeInterval(0)), bar(a).xMin(), 0.01);
			// a's two days of effort span twice the width of one day.
			assertEquals(2 * ChartComponent.DAY_WIDTH, bar(a).width(), 0.01);
			// Because a leads to b, b's bar starts exactly where a's bar ends.
			assertEquals(bar(a).xMax(), bar(b).xMin(), 0.01);
			Rect2 band = bar(g);
			assertTrue(band.yMin() <= bar(b).yMin() && band.yMax() >= bar(b).yMax());
		});
	}

	@Test
	void changingAnEffortMovesTheBarsAndZeroEffortIsAMilestone() throws Exception {
		edt(() -> {
			// Zero effort turns a's bar into a square milestone centred on the project start.
			doc.setCollectionEffort(Set.of(a), true, 0);
			Rect2 milestone = bar(a);
			assertEquals(milestone.width(), milestone.height(), 0.01);
			assertEquals(chart.xForDate(new FLDate(2026, 3, 2), new com.lannetia.app.project.FLTimeInterval(0)),
					milestone.xCenter(), 0.01);
			doc.setCollectionEffort(Set.of(b), true, 3 * DAY);
			assertEquals(3 * ChartComponent.DAY_WIDTH, bar(b).width(), 0.01);
		});
	}

	@Test
	void hoveringABarShowsItsDates() throws Exception {
		edt(() -> {
			Rect2 f = bar(b);
			// Hovers over the centre of b's bar; b starts on 4 March, after a's two days on the
			// 2nd and 3rd.
			String tip = chart.getToolTipText(new MouseEvent(chart, MouseEvent.MOUSE_MOVED, 0, 0, (int) f.xCenter(),
					(int) f.yCenter(), 0, false));
			assertTrue(tip.startsWith("<html>") && tip.contains(EntityShape.dateFormat.format(new FLDate(2026, 3, 4).date())), tip);
		});
	}

	@Test
	void aCollapsedBandThatLosesItsColourLooksAsWhenBuilt() throws Exception {
		edt(() -> {
			// The band is collapsed and rebuilt first, so built holds the colour of a band built
			// without its own colour.
			doc.setCollectionGroupsCollapsed(Set.of(g), true, true, false);
			chart.documentChanged();
			ChartGroupShape built = (ChartGroupShape) chart.shapeForKey(g);
			doc.setCollectionGroupsColor(Set.of(g), true, ColorRGB.RED);
			chart.documentChanged();
			ChartGroupShape band = (ChartGroupShape) chart.shapeForKey(g);
			doc.setCollectionGroupsColor(Set.of(g), true, null);
			// After the colour is removed again, syncing the existing band must give the same
			// colour as the band built without one.
			band.syncToAttributes();
			assertEquals(built.getColor(), band.getColor());
		});
	}
}
