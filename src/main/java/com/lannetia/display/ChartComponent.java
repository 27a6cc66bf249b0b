/*
 * Builds a Gantt-style chart of the document in three steps. documentChanged rebuilds the row list
 * from graph order, creates a bar per entity row and syncs it to its attributes, fits the calendar
 * range to the bars' dates, then adds group bands and places every bar through barFrame and
 * xForDate. The body and the three HeaderView parts paint through shared methods, which
 * drawComponentForPrinting also lays side by side at fixed offsets. A press on a bar's successor
 * part starts a link drag that release turns into a connect; any other press selects a row.
 * Painting and mouse handling index mRows and mShapes, so documentChanged must run first.
 */
package com.lannetia.display;

import com.lannetia.app.FLDocument;
import com.lannetia.app.FLRes;
import com.lannetia.app.project.FLDate;
import com.lannetia.app.project.FLTimeInterval;
import com.lannetia.app.project.Resource;
import com.lannetia.app.project.Workweek;
import com.lannetia.decisiongraph.DecisionGraph;
import com.lannetia.logicgraph.entityclass.EntityClass;
import com.lorrerel.geom.Delta2i;
import com.lorrerel.geom.Point2;
import com.lorrerel.geom.Rect2;
import com.lorrerel.geom.Rect2i;
import com.lorrerel.graph.EID;
import com.lorrerel.graph.Edge;
import com.lorrerel.graph.Vertex;
import com.lorrerel.graphics.AWT;
import com.lorrerel.shape.AbstractShape;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;

/**
 * The chart (Gantt-like) view: one row per entity and group in graph order (a group's members
 * follow it, indented), a row header with the columns index, title, class, entity ID, effort,
 * start, finish and resources, a calendar header, and the calendar area where each entity's bar
 * is placed by its scheduled start and finish and each group's band lies behind its members.
 * Inside a scroll pane the row header, calendar header and corner are installed as its headers.
 */
public class ChartComponent extends CanvasComponent {
	public static final Delta2i ICON_SIZE = new Delta2i(16, 16);
	/**
	 * Row i covers y from i*22 to i*22+22 in both the body and the row header, which is why rowAt
	 * can serve clicks from either component.
	 */
	public static final int ROW_HEIGHT = 22;
	public static final int HEADER_HEIGHT = 36;
	/**
	 * Pixels per day at zoom 1; dayWidth scales it by the chart zoom fraction.
	 */
	public static final double DAY_WIDTH = 24.0;
	/**
	 * Leaves a bar 22 - 2*4 = 14 pixels tall, centred in its row.
	 */
	private static final int BAR_INSET = 4;
	/**
	 * The title cell is shifted right by depth times this, so a member two levels deep starts 24
	 * pixels further in.
	 */
	private static final int INDENT = 12;
	private static final int CELL_PAD = 4;
	private static final Font ROW_FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 11);
	private static final Font ROW_BOLD_FONT = new Font(Font.SANS_SERIF, Font.BOLD, 11);
	private static final Font CALENDAR_HEADER_FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 10);
	private static final Color GRID_COLOR = new Color(0xDD, 0xDD, 0xDD);
	private static final Color WEEKEND_COLOR = new Color(0xF2, 0xF2, 0xF2);
	private static final Color SELECTION_COLOR = new Color(0xCC, 0xDD, 0xFF);
	private static final Color LINK_COLOR = new Color(0x88, 0x88, 0x88);
	/** Columns in the order of calcLabelRects and getColumnHeaderTitles. */
	public static final int COL_INDEX = 0, COL_TITLE = 1, COL_CLASS = 2, COL_ENTITY_ID = 3, COL_EFFORT = 4,
			COL_START = 5, COL_FINISH = 6, COL_RESOURCES = 7;
	/**
	 * Each name is both the resource key suffix after "fl.chart." and the key of determineLines;
	 * the order must match the COL_ constants.
	 */
	private static final String[] COLUMN_NAMES = { "index", "title", "class", "entityid", "effort", "startdate",
			"finishdate", "resources" };
	/**
	 * Parallel to COLUMN_NAMES; with every column shown the widths add up to 578.
	 */
	private static final int[] COLUMN_WIDTHS = { 36, 150, 80, 50, 50, 66, 66, 80 };

	/** One row of the chart. */
	public static class Row {
		public final EID eid;
		public final boolean group;
		/**
		 * Nesting level under the top level or the hoisted group; a group's descendants are
		 * exactly the following rows of greater depth.
		 */
		public final int depth;

		Row(EID eid, boolean group, int depth) {
			this.eid = eid;
			this.group = group;
			this.depth = depth;
		}
	}

	/**
	 * Rebuilt by each documentChanged; a row's index is its vertical position.
	 */
	private final List<Row> mRows = new ArrayList<>();
	/**
	 * Group bands are inserted before bars, so hit tests and tooltips scan bands first and the
	 * first match wins.
	 */
	private final Map<EID, AbstractShape> mShapes = new LinkedHashMap<>();
	/**
	 * Epoch day drawn in calendar column 0.
	 */
	private long mOriginDay;
	/**
	 * Number of day columns; placeCalendar keeps it at 14 or more.
	 */
	private int mDays = 14;
	/**
	 * Part numbers 0, 1 and 2 select what HeaderView.paintComponent draws.
	 */
	private final JComponent mCornerView = new HeaderView(0);
	private final JComponent mRowView = new HeaderView(1);
	private final JComponent mColumnView = new HeaderView(2);
	/**
	 * Set only while a link drag from a bar is in progress; mLinkPoint stays null until the first
	 * drag event.
	 */
	private EID mLinkSource;
	private Point2 mLinkPoint;

	public ChartComponent(FLDocument document) {
		super(document);
		// One adapter serves the body and the row header; the row header gets no motion listener,
		// so it never updates the drag point.
		MouseAdapter mouse = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// A press that comes from the row header skips the link-start test and only
				// selects.
				pressed(e, e.getComponent() == mRowView);
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				if (mLinkSource != null) {
					mLinkPoint = new Point2(e.getX(), e.getY());
					repaint();
				}
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				released(new Point2(e.getX(), e.getY()));
			}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
		mRowView.addMouseListener(mouse);
	}

	public static Font getRowFont() {
		return ROW_FONT;
	}

	public static Font getRowBoldFont() {
		return ROW_BOLD_FONT;
	}

	public static Font getCalendarHeaderFont() {
		return CALENDAR_HEADER_FONT;
	}

	public Component getCornerView() {
		return mCornerView;
	}

	public Component getRowView() {
		return mRowView;
	}

	public Component getColumnView() {
		return mColumnView;
	}

	public List<Row> getRows() {
		return mRows;
	}

	public AbstractShape shapeForKey(EID eid) {
		return mShapes.get(eid);
	}

	/** Outline widths shrink when zoomed out; never grow above 1. */
	public double zoomFractionToWidthMultiplier(double zoomFraction) {
		// For example, a zoom of 0.1 gives 0.25 and a zoom of 2.0 gives 1.0.
		return Math.max(0.25, Math.min(1.0, zoomFraction));
	}

	private double dayWidth() {
		double zoom = mDocument.getChartZoomFraction();
		// A zoom of zero or less counts as 1; a zoom of 0.5 gives 12 pixels per day.
		return DAY_WIDTH * (zoom > 0 ? zoom : 1.0);
	}

	// ---------------------------------------------------------------------------------------------
	// Rows and shapes

	@Override
	public void documentChanged() {
		// Steps run in a fixed order: bars must be synced before placeCalendar reads their dates,
		// bands need mDays for their width, and bar frames need mOriginDay.
		buildRows();
		mShapes.clear();
		List<ChartEntityShape> bars = new ArrayList<>();
		for (Row row : mRows) {
			if (row.group)
				continue;
			// The placeholder frame is replaced by barFrame once the calendar is placed.
			ChartEntityShape bar = new ChartEntityShape(row.eid, new Rect2(0, 0, 1, 1), mDocument, this);
			bar.syncToAttributes();
			bars.add(bar);
		}
		placeCalendar(bars);
		double width = mDays * dayWidth();
		for (int i = 0; i < mRows.size(); i++) {
			Row row = mRows.get(i);
			if (row.group) {
				// A band covers its row and every descendant row; a group on row 2 with members on
				// rows 3 to 5 gets y 44 and height 4*22 = 88, while a collapsed group spans only
				// its own row.
				int last = lastDescendantRow(i);
				ChartGroupShape band = new ChartGroupShape(row.eid, new Rect2(0, i * ROW_HEIGHT, width,
						(last - i + 1) * ROW_HEIGHT), mDocument.isCollapsed(row.eid), mDocument, this);
				band.syncToAttributes();
				mShapes.put(row.eid, band);
			}
		}
		// Both loops skip group rows in the same order, so b walks bars in the order they were
		// created.
		int b = 0;
		for (int i = 0; i < mRows.size(); i++)
			if (!mRows.get(i).group) {
				ChartEntityShape bar = bars.get(b++);
				bar.setFrame(barFrame(bar, i));
				mShapes.put(mRows.get(i).eid, bar);
			}
		Dimension body = new Dimension((int) Math.ceil(width), mRows.size() * ROW_HEIGHT);
		setPreferredSize(body);
		int headerWidth = rowHeaderWidth();
		mRowView.setPreferredSize(new Dimension(headerWidth, body.height));
		mColumnView.setPreferredSize(new Dimension(body.width, HEADER_HEIGHT));
		mCornerView.setPreferredSize(new Dimension(headerWidth, HEADER_HEIGHT));
		// Outside a scroll pane no layout sizes the header views, so they are sized here; the
		// header paint methods read their width and height.
		if (!(mRowView.getParent() instanceof JViewport)) {
			mCornerView.setBounds(0, 0, headerWidth, HEADER_HEIGHT);
			mRowView.setSize(headerWidth, body.height);
			mColumnView.setSize(body.width, HEADER_HEIGHT);
		}
		revalidate();
		repaint();
		// The headers are separate components, so they need their own revalidate and repaint.
		mRowView.revalidate();
		mRowView.repaint();
		mColumnView.repaint();
		mCornerView.repaint();
	}

	/**
	 * Rows in graph order: each element at the place of its first vertex in topological order, a
	 * group's members after it unless it is collapsed; junctors have no row. In a hoist, only the
	 * hoisted group's contents.
	 */
	private void buildRows() {
		mRows.clear();
		DecisionGraph graph = mDocument.graph();
		EID hoist = mDocument.getHoistKey();
		// A null parent starts at the top level; with a hoist, the hoisted vertex becomes the
		// parent, so only its contents get rows.
		addRows(graph, graph.orderedVertices(), hoist == null ? null : graph.vertexForEID(hoist), 0);
	}

	private void addRows(DecisionGraph graph, List<Vertex> order, Vertex parent, int depth) {
		// Several vertices can climb to the same element; the set keeps one row per element at its
		// first place.
		Set<EID> done = new HashSet<>();
		for (Vertex v : order) {
			// Climbs from v to its ancestor whose parent is the wanted one; the result is null
			// when v lies outside that parent.
			Vertex top = v;
			while (top != null && !Objects.equals(graph.parent(top), parent))
				top = graph.parent(top);
			if (top == null || graph.isJunctor(top) || !done.add(top.eid()))
				continue;
			boolean group = graph.isGroup(top);
			mRows.add(new Row(top.eid(), group, depth));
			// The recursion scans the whole order again for this group, so its members come right
			// after it.
			if (group && !mDocument.isCollapsed(top.eid()))
				addRows(graph, order, top, depth + 1);
		}
	}

	private int lastDescendantRow(int groupRow) {
		int depth = mRows.get(groupRow).depth;
		int last = groupRow;
		// Descendants are contiguous because addRows emits them right after their group; the scan
		// stops at the first row of equal or lesser depth.
		while (last + 1 < mRows.size() && mRows.get(last + 1).depth > depth)
			last++;
		return last;
	}

	static long dayOf(FLDate date) {
		return date.localDate().toEpochDay();
	}

	/** The calendar starts a day before the earliest start and ends two days after the latest finish. */
	private void placeCalendar(List<ChartEntityShape> bars) {
		// Example: starts from day 100 and a latest finish of day 120 give origin 99 and 24
		// columns, so columns 22 and 23 lie after the finish.
		long min = Long.MAX_VALUE, max = Long.MIN_VALUE;
		for (ChartEntityShape bar : bars) {
			min = Math.min(min, dayOf(bar.getStartDate()));
			max = Math.max(max, dayOf(bar.getEndDate()));
		}
		Object projectStart = mDocument.getProjectStartDate();
		// The project start is taken only when it is an FLDate; it widens the range like a bar
		// would.
		if (projectStart instanceof FLDate) {
			min = Math.min(min, dayOf((FLDate) projectStart));
			max = Math.max(max, dayOf((FLDate) projectStart));
		}
		// With no bars and no project start, the calendar centres on today.
		if (min == Long.MAX_VALUE)
			min = max = LocalDate.now().toEpochDay();
		mOriginDay = min - 1;
		// The floor of 14 keeps short projects two weeks wide; for example, days 100 to 110 give
		// 110 - 99 + 3 = 14.
		mDays = (int) Math.max(14, max - mOriginDay + 3);
	}

	private int hoursPerDayInSeconds() {
		Workweek workweek = (Workweek) mDocument.getStandardWorkweek();
		// At least 1, so xForDate never divides by zero.
		return Math.max(1, workweek.getHoursPerDayInSeconds());
	}

	/** Horizontal position of a time of day (working seconds) on a date. */
	public double xForDate(FLDate date, FLTimeInterval time) {
		// Working seconds as a fraction of the working day, clamped to [0, 1]. Example: 14400 of
		// 28800 seconds is 0.5, so two days after the origin at 24 pixels per day gives (2 + 0.5)
		// * 24 = 60.
		double dayFraction = Math.max(0.0, Math.min(1.0, (double) time.toSeconds() / hoursPerDayInSeconds()));
		return (dayOf(date) - mOriginDay + dayFraction) * dayWidth();
	}

	/** A bar spans start to finish in its row; a milestone is a square centred on its start. */
	Rect2 barFrame(ChartEntityShape bar, int row) {
		double y = row * ROW_HEIGHT + BAR_INSET, h = ROW_HEIGHT - 2 * BAR_INSET;
		double x0 = xForDate(bar.getStartDate(), bar.getStartTime());
		// A zero-effort entity counts as a milestone only while project management is shown; its
		// square is h wide and centred on the start.
		if (bar.isProjectMgmtVisible() && ChartEntityShape.effortIsZero(bar.getEffort()))
			return new Rect2(x0 - h / 2, y, h, h);
		double x1 = xForDate(bar.getEndDate(), bar.getEndTime());
		// Bars are at least 4 pixels wide, so a start equal to the finish still shows.
		return new Rect2(x0, y, Math.max(4.0, x1 - x0), h);
	}

	// ---------------------------------------------------------------------------------------------
	// Header columns

	private boolean columnVisible(int column) {
		switch (column) {
		case COL_ENTITY_ID:
			return mDocument.isEntityIDVisible();
		case COL_EFFORT:
		case COL_START:
		case COL_FINISH:
		case COL_RESOURCES:
			return mDocument.isProjectManagementVisible();
		default:
			return true;
		}
	}

	/** Header rectangles of the eight columns in corner-view coordinates; null for hidden columns. */
	public Rect2[] calcLabelRects() {
		// Hidden columns take no width, so later columns move left; with the entity ID hidden,
		// effort starts at 36 + 150 + 80 = 266.
		Rect2[] rects = new Rect2[COLUMN_NAMES.length];
		double x = 0;
		for (int i = 0; i < rects.length; i++)
			if (columnVisible(i)) {
				rects[i] = new Rect2(x, 0, COLUMN_WIDTHS[i], HEADER_HEIGHT);
				x += COLUMN_WIDTHS[i];
			}
		return rects;
	}

	public String[] getColumnHeaderTitles() {
		String[] titles = new String[COLUMN_NAMES.length];
		// Titles are made for all eight columns, hidden or not, so indexes match calcLabelRects.
		for (int i = 0; i < titles.length; i++)
			titles[i] = FLRes.r.get("fl.chart." + COLUMN_NAMES[i]);
		return titles;
	}

	/** Positions of the vertical lines after each shown column, keyed by column name. */
	public HashMap<String, Integer> determineLines() {
		HashMap<String, Integer> lines = new HashMap<>();
		Rect2[] rects = calcLabelRects();
		for (int i = 0; i < rects.length; i++)
			if (rects[i] != null)
				lines.put(COLUMN_NAMES[i], (int) rects[i].xMax());
		return lines;
	}

	/** The row heading is 2 narrower than the corner. */
	private int rowHeaderWidth() {
		// Two pixels over the shown column widths, so 580 with all columns shown.
		int width = 2;
		for (Rect2 r : calcLabelRects())
			if (r != null)
				width += (int) r.width();
		return width;
	}

	// ---------------------------------------------------------------------------------------------
	// Scroll pane headers

	@Override
	public void addNotify() {
		super.addNotify();
		JScrollPane pane = enclosingScrollPane();
		// Headers are installed only when this component is the view of a scroll pane's viewport.
		if (pane != null) {
			pane.setRowHeaderView(mRowView);
			pane.setColumnHeaderView(mColumnView);
			pane.setCorner(ScrollPaneConstants.UPPER_LEFT_CORNER, mCornerView);
		}
	}

	@Override
	public void removeNotify() {
		JScrollPane pane = enclosingScrollPane();
		// Only headers that are still this chart's own are removed, so a pane already showing
		// another view keeps its headers.
		if (pane != null && pane.getRowHeader() != null && pane.getRowHeader().getView() == mRowView) {
			pane.setRowHeader(null);
			pane.setColumnHeader(null);
			pane.setCorner(ScrollPaneConstants.UPPER_LEFT_CORNER, null);
		}
		super.removeNotify();
	}

	private JScrollPane enclosingScrollPane() {
		Container p = getParent();
		return p instanceof JViewport && p.getParent() instanceof JScrollPane ? (JScrollPane) p.getParent() : null;
	}

	// ---------------------------------------------------------------------------------------------
	// Painting

	@Override
	public Rect2i getDisplayListScreenFrame() {
		return new Rect2(0, 0, mDays * dayWidth(), mRows.size() * ROW_HEIGHT).integral().asRect2i();
	}

	@Override
	public Rect2i getPrintFrame() {
		// The body frame plus the row header on the left and the calendar header on top.
		return new Rect2(0, 0, rowHeaderWidth() + mDays * dayWidth(), HEADER_HEIGHT + mRows.size() * ROW_HEIGHT)
				.integral().asRect2i();
	}

	@Override
	public void drawComponentForPrinting(Graphics2D g) {
		// Corner at (0,0), calendar header at (w,0), row header at (0,36) and body at (w,36); each
		// part gets a fresh copy of g so translations do not add up.
		int w = rowHeaderWidth();
		paintCorner((Graphics2D) g.create());
		Graphics2D g2 = (Graphics2D) g.create();
		g2.translate(w, 0);
		paintCalendarHeader(g2);
		g2 = (Graphics2D) g.create();
		g2.translate(0, HEADER_HEIGHT);
		paintRowHeader(g2);
		g2 = (Graphics2D) g.create();
		g2.translate(w, HEADER_HEIGHT);
		paintBody(g2);
	}

	@Override
	protected void paintComponent(Graphics g) {
		// Only the body paints here; the header views paint themselves.
		paintBody((Graphics2D) g);
	}

	private void paintBody(Graphics2D g) {
		AWT.setHighQualityRenderingHints(g);
		double dw = dayWidth();
		// Fills at least the visible height, so space below the last row is white too.
		int height = Math.max(mRows.size() * ROW_HEIGHT, getHeight());
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, (int) Math.ceil(mDays * dw), height);
		for (int d = 0; d < mDays; d++) {
			// Weekend columns are chosen by the local date of each column, starting from
			// mOriginDay.
			DayOfWeek dow = LocalDate.ofEpochDay(mOriginDay + d).getDayOfWeek();
			if (dow == DayOfWeek.SATURDAY || dow == DayOfWeek.SUNDAY) {
				g.setColor(WEEKEND_COLOR);
				g.fillRect((int) (d * dw), 0, (int) Math.ceil(dw), height);
			}
		}
		Set<EID> selection = mDocument.selection();
		for (int i = 0; i < mRows.size(); i++) {
			// Selection highlight is left out in save-ink mode and when halos are hidden.
			if (selection.contains(mRows.get(i).eid) && !getSaveInk() && AbstractShape.halosVisible()) {
				g.setColor(SELECTION_COLOR);
				g.fillRect(0, i * ROW_HEIGHT, (int) Math.ceil(mDays * dw), ROW_HEIGHT);
			}
			g.setColor(GRID_COLOR);
			g.drawLine(0, (i + 1) * ROW_HEIGHT - 1, (int) Math.ceil(mDays * dw), (i + 1) * ROW_HEIGHT - 1);
		}
		// Bands first, then links, then bars, so bars cover the ends of the link lines.
		for (AbstractShape shape : mShapes.values())
			if (shape instanceof ChartGroupShape)
				shape.draw(g, true);
		paintLinks(g);
		for (AbstractShape shape : mShapes.values())
			if (shape instanceof ChartEntityShape)
				shape.draw(g, true);
		if (mLinkSource != null && mLinkPoint != null) {
			// The rubber line runs from the middle of the source bar's right edge to the pointer.
			Rect2 f = mShapes.get(mLinkSource).frame();
			g.setColor(Color.BLUE.darker());
			g.drawLine((int) f.xMax(), (int) f.yCenter(), (int) mLinkPoint.x, (int) mLinkPoint.y);
		}
	}

	/** Finish-to-start lines from each predecessor bar to its successor bar. */
	private void paintLinks(Graphics2D g) {
		DecisionGraph graph = mDocument.graph();
		g.setColor(LINK_COLOR);
		for (Edge e : graph.edges()) {
			if (graph.isBackEdge(e))
				continue;
			AbstractShape from = mShapes.get(graph.source(e).eid()), to = mShapes.get(graph.target(e).eid());
			// Only edges between two bars are drawn; ends without a bar, such as groups or
			// junctors, skip the edge.
			if (!(from instanceof ChartEntityShape) || !(to instanceof ChartEntityShape))
				continue;
			Rect2 a = from.frame(), b = to.frame();
			// The elbow sits 4 pixels before the target, or 4 after the source if that is further
			// right; a.xMax 100 and b.xMin 200 give x 196, while b.xMin 50 gives 104.
			int x = (int) Math.max(a.xMax() + 4, b.xMin() - 4);
			g.drawLine((int) a.xMax(), (int) a.yCenter(), x, (int) a.yCenter());
			g.drawLine(x, (int) a.yCenter(), x, (int) b.yCenter());
			g.drawLine(x, (int) b.yCenter(), (int) b.xMin(), (int) b.yCenter());
		}
	}

	private void paintCorner(Graphics2D g) {
		g.setColor(new Color(0xEE, 0xEE, 0xEE));
		g.fillRect(0, 0, rowHeaderWidth(), HEADER_HEIGHT);
		g.setFont(ROW_BOLD_FONT);
		FontMetrics fm = g.getFontMetrics();
		Rect2[] rects = calcLabelRects();
		String[] titles = getColumnHeaderTitles();
		for (int i = 0; i < rects.length; i++)
			if (rects[i] != null) {
				g.setColor(Color.BLACK);
				drawCell(g, fm, titles[i], rects[i], 0);
				g.setColor(Color.GRAY);
				g.drawLine((int) rects[i].xMax(), 0, (int) rects[i].xMax(), HEADER_HEIGHT);
			}
		g.drawLine(0, HEADER_HEIGHT - 1, rowHeaderWidth(), HEADER_HEIGHT - 1);
	}

	private static void drawCell(Graphics2D g, FontMetrics fm, String text, Rect2 cell, int indent) {
		if (text == null || text.isEmpty())
			return;
		Graphics2D c = (Graphics2D) g.create();
		// Clipping cuts text that is too long at the cell edge.
		c.clipRect((int) cell.xMin(), (int) cell.yMin(), (int) cell.width(), (int) cell.height());
		c.drawString(text, (float) (cell.xMin() + CELL_PAD + indent),
				(float) (cell.yCenter() + (fm.getAscent() - fm.getDescent()) / 2.0));
		c.dispose();
	}

	private void paintRowHeader(Graphics2D g) {
		AWT.setHighQualityRenderingHints(g);
		int width = rowHeaderWidth();
		g.setColor(Color.WHITE);
		// Covers at least the row view's height, so the header below the last row is cleared too.
		g.fillRect(0, 0, width, Math.max(mRows.size() * ROW_HEIGHT, mRowView.getHeight()));
		Rect2[] rects = calcLabelRects();
		Set<EID> selection = mDocument.selection();
		for (int i = 0; i < mRows.size(); i++) {
			Row row = mRows.get(i);
			int y = i * ROW_HEIGHT;
			if (selection.contains(row.eid) && !getSaveInk() && AbstractShape.halosVisible()) {
				g.setColor(SELECTION_COLOR);
				g.fillRect(0, y, width, ROW_HEIGHT);
			}
			g.setFont(row.group ? ROW_BOLD_FONT : ROW_FONT);
			FontMetrics fm = g.getFontMetrics();
			String[] cells = cellTexts(row, i);
			g.setColor(Color.BLACK);
			for (int c = 0; c < rects.length; c++)
				if (rects[c] != null)
					drawCell(g, fm, cells[c], new Rect2(rects[c].xMin(), y, rects[c].width(), ROW_HEIGHT),
							c == COL_TITLE ? row.depth * INDENT : 0);
			g.setColor(GRID_COLOR);
			g.drawLine(0, y + ROW_HEIGHT - 1, width, y + ROW_HEIGHT - 1);
		}
		g.setColor(GRID_COLOR);
		// Vertical lines go at the right edge of each shown column.
		for (Integer x : determineLines().values())
			g.drawLine(x, 0, x, mRows.size() * ROW_HEIGHT);
	}

	/** The texts of one row's cells, in column order. */
	String[] cellTexts(Row row, int index) {
		String[] cells = new String[COLUMN_NAMES.length];
		EID eid = row.eid;
		// Row numbers are 1-based screen positions, so they change when rows move.
		cells[COL_INDEX] = Integer.toString(index + 1);
		cells[COL_TITLE] = mDocument.titleForElement(eid);
		// Group rows show only the index and the title.
		if (row.group)
			return cells;
		EntityClass entityClass = mDocument.getEntityClass(eid);
		cells[COL_CLASS] = entityClass != null ? entityClass.getName() : null;
		int id = mDocument.typeIDForElement(eid);
		// An ID of 0 leaves the cell empty.
		cells[COL_ENTITY_ID] = id != 0 ? Integer.toString(id) : null;
		AbstractShape shape = mShapes.get(eid);
		// Project columns are filled only for bars while project management is visible.
		if (shape instanceof ChartEntityShape && mDocument.isProjectManagementVisible()) {
			ChartEntityShape bar = (ChartEntityShape) shape;
			Workweek workweek = (Workweek) mDocument.getStandardWorkweek();
			if (bar.getEffort() != null)
				cells[COL_EFFORT] = EntityShape.flTimeFormat.format(((FLTimeInterval) bar.getEffort()).toSeconds(),
						workweek.getHoursPerDay());
			cells[COL_START] = EntityShape.dateFormat.format(bar.getStartDate().date());
			cells[COL_FINISH] = EntityShape.dateFormat.format(bar.getEndDate().date());
			Resource[] resources = mDocument.getResources(eid);
			if (resources != null && resources.length > 0)
				cells[COL_RESOURCES] = EntityShape.resourcesAsString(resources,
						EntityShape.getResourceUnits(mDocument, eid, resources), mDocument.getUtilization(eid));
		}
		return cells;
	}

	private void paintCalendarHeader(Graphics2D g) {
		AWT.setHighQualityRenderingHints(g);
		double dw = dayWidth();
		int width = (int) Math.ceil(mDays * dw);
		g.setColor(new Color(0xEE, 0xEE, 0xEE));
		g.fillRect(0, 0, Math.max(width, mColumnView.getWidth()), HEADER_HEIGHT);
		g.setFont(CALENDAR_HEADER_FONT);
		FontMetrics fm = g.getFontMetrics();
		int half = HEADER_HEIGHT / 2;
		for (int d = 0; d < mDays; d++) {
			LocalDate day = LocalDate.ofEpochDay(mOriginDay + d);
			int x = (int) (d * dw);
			g.setColor(Color.BLACK);
			// Month and year go in the upper half at column 0 and at each first of the month.
			if (d == 0 || day.getDayOfMonth() == 1)
				g.drawString(day.getMonth().getDisplayName(TextStyle.SHORT, Locale.getDefault()) + " " + day.getYear(),
						x + 2, half - fm.getDescent() - 2);
			// Day numbers appear only when a day is at least 14 pixels wide, i.e. at zoom 14/24 or
			// more.
			if (dw >= 14) {
				String s = Integer.toString(day.getDayOfMonth());
				g.drawString(s, (float) (x + (dw - fm.stringWidth(s)) / 2), HEADER_HEIGHT - fm.getDescent() - 3);
			}
			g.setColor(Color.GRAY);
			// Month boundaries get a full-height tick; other days only the lower half.
			g.drawLine(x, day.getDayOfMonth() == 1 ? 0 : half, x, HEADER_HEIGHT);
		}
		g.drawLine(0, HEADER_HEIGHT - 1, width, HEADER_HEIGHT - 1);
	}

	/**
	 * Paints through the chart's own methods, so the screen headers and the printed ones look the
	 * same.
	 */
	private class HeaderView extends JComponent {
		private final int mPart;

		HeaderView(int part) {
			mPart = part;
			setOpaque(true);
		}

		@Override
		protected void paintComponent(Graphics g) {
			Graphics2D g2 = (Graphics2D) g;
			if (mPart == 0)
				paintCorner(g2);
			else if (mPart == 1)
				paintRowHeader(g2);
			else
				paintCalendarHeader(g2);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Mouse

	/** The row at a vertical position, or -1. */
	public int rowAt(double y) {
		// Floor makes y above the first row negative, so it maps to -1; y 50 gives row 2.
		int row = (int) Math.floor(y / ROW_HEIGHT);
		return row >= 0 && row < mRows.size() ? row : -1;
	}

	private void pressed(MouseEvent e, boolean inRowHeader) {
		requestFocusInWindow();
		Point2 p = new Point2(e.getX(), e.getY());
		// A press on a bar's successor part starts a link drag and takes precedence over
		// selection.
		if (!inRowHeader) {
			for (AbstractShape shape : mShapes.values())
				if (shape instanceof ChartEntityShape && shape.isPartHitByPoint(p)
						&& "successor".equals(shape.lastPartHit())) {
					mLinkSource = (EID) shape.key();
					return;
				}
		}
		int row = rowAt(p.y);
		if (row < 0) {
			// A click below the rows clears the selection unless Shift is held.
			if (!e.isShiftDown())
				mDocument.clearSelection();
			return;
		}
		EID eid = mRows.get(row).eid;
		if (e.isShiftDown() || e.isMetaDown() || e.isControlDown()) {
			// Modifier clicks toggle the row in a copy of the selection, then set the whole set at
			// once.
			Set<EID> selection = new HashSet<>(mDocument.selection());
			if (!selection.remove(eid))
				selection.add(eid);
			mDocument.setSelection(selection);
		} else
			mDocument.setSelection(eid);
		repaint();
		mRowView.repaint();
	}

	private void released(Point2 p) {
		EID from = mLinkSource;
		// Drag state is cleared first, so no return path leaves a drag in progress.
		mLinkSource = null;
		mLinkPoint = null;
		if (from == null)
			return;
		repaint();
		int row = rowAt(p.y);
		// The target is chosen by row alone, so dropping anywhere in a row, group rows included,
		// connects to it; a drop on the source row does nothing.
		if (row >= 0 && !mRows.get(row).eid.equals(from))
			mDocument.connect(from, mRows.get(row).eid);
	}

	@Override
	public String getToolTipText(MouseEvent e) {
		Point2 p = new Point2(e.getX(), e.getY());
		for (AbstractShape shape : mShapes.values())
			if (shape instanceof ToolTipVisualImpl && ((ToolTipVisualImpl) shape).overToolTipVisual(p))
				return ((ToolTipVisualImpl) shape).toolTipForVisual();
		return null;
	}
}
