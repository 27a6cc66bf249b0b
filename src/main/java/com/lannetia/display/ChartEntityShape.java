/*
 * Draws one chart element as a rounded bar, or as a diamond milestone when project management is
 * visible and its effort is zero, with a green completion bar painted over the left part of the
 * bar. syncToAttributes pulls zoom, visibility, completion, dates, times, effort, duration and
 * entity class from the document for this shape's key, and ORs together each setter's report of
 * whether its value changed. setInterpolation moves between two shapes of this class: completion
 * is blended by percent, while every other value jumps from the start shape's to the end shape's
 * at the halfway point. Hit testing also reports a "predecessor" or "successor" part for points in
 * a 10-unit band to the left or right of the bar.
 */
package com.lannetia.display;

import com.lorrerel.MathUtils;
import com.lorrerel.ObjectUtils;
import com.lorrerel.RKey;
import com.lorrerel.Res;
import com.lorrerel.geom.Point2;
import com.lorrerel.geom.Rect2;
import com.lorrerel.graph.EID;
import com.lorrerel.graphics.AWT;
import com.lorrerel.graphics.ColorRGB;
import com.lorrerel.shape.AbstractShape;
import com.lorrerel.shape.RoundRectShape;
import com.lannetia.app.FLDocument;
import com.lannetia.app.FLRes;
import com.lannetia.app.project.FLDate;
import com.lannetia.app.project.FLTimeInterval;
import com.lannetia.app.project.Workweek;
import com.lannetia.logicgraph.entityclass.EntityClass;

import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Shape;

public class ChartEntityShape extends RoundRectShape<RKey> implements GraphShape, ToolTipVisualImpl {
	private static final double CORNER_RADIUS = 4.0;
	private static final int CORNER_RADIUS_INT = 4;
	private static final double OUTLINE_WIDTH = 1.0;
	public static final double DEFAULT_MILESTONE_SCALE = 1.0;
	private static final int COMPLETION_INSET = 3;
	public static final ColorRGB fillColor = new ColorRGB(0.6, 0.6, 1.0);
	public static final ColorRGB completionColor = new ColorRGB(0.4, 1.0, 0.4);

	private FLDocument document;
	private String lastPart;
	private ChartComponent canvas;
	private EntityClass entityClass;
	private double completion;
	private boolean projectMgmtVisible;
	private Object effort = null;
	private Object duration = null;
	private boolean isMilestone;
	private FLDate startDate, endDate;
	private FLTimeInterval startTime, endTime;
	/**
	 * Zoom-derived factor that the base outline width is multiplied by; it stays 0.0 until the
	 * constructor's first setOutlineWidth call.
	 */
	private double mWidthMultiplier;

	public ChartEntityShape(EID key, Rect2 frame, FLDocument document, ChartComponent canvas) {
		super(key, frame, CORNER_RADIUS);
		// Uses the parameters rather than the fields, because document and canvas are only
		// assigned on the lines below.
		setOutlineWidth(OUTLINE_WIDTH, canvas.zoomFractionToWidthMultiplier(document.getChartZoomFraction()));
		this.document = document;
		this.canvas = canvas;
		setFillColor(fillColor);
	}

	/**
	 * The third inset, width × (1 − completion), trims the bar's horizontal extent: a 100-wide
	 * frame at completion 0.25 leaves a 25-wide bar, 3 units in from top and bottom; otherwise
	 * Rect2.ZERO is returned.
	 */
	public Rect2 getCompletionBarFrame() {
		Rect2 completionBarFrame = Rect2.ZERO;
		if (projectMgmtVisible && !isMilestone && completion > 0.0)
			completionBarFrame = frame().inset(0, COMPLETION_INSET, frame().width() * (1.0 - completion), COMPLETION_INSET);
		return completionBarFrame;
	}

	private boolean setEntityClass(EntityClass value) {
		boolean changed = ObjectUtils.different(entityClass, value);
		if (changed)
			entityClass = value;
		return changed;
	}

	private EntityClass getEntityClass() { return entityClass; }

	/**
	 * Any non-Number value, null included, counts as 0.0, which hides the completion bar.
	 */
	private boolean setCompletion(Object value)  {
		double numericValue = 0.0;
		if (value instanceof Number)
			numericValue = ((Number)value).doubleValue();
		boolean changed = numericValue != completion;
		if (changed)
			completion = numericValue;
		return changed;
	}

	public double getCompletion() {
		return completion;
	}

	private boolean setProjectMgmtVisible(boolean value)  {
		boolean changed = projectMgmtVisible != value;
		if (changed) {
			projectMgmtVisible = value;
		}
		return changed;
	}

	public boolean isProjectMgmtVisible() { return projectMgmtVisible; }

	/**
	 * Null counts as zero effort; any other value must be an FLTimeInterval, or the cast throws
	 * ClassCastException.
	 */
	public static boolean effortIsZero(Object value) {
		if (value == null)
			return true;
		FLTimeInterval valueAsTimeInterval = (FLTimeInterval)value;
		return valueAsTimeInterval.toSeconds() == 0;
	}

	/**
	 * isMilestone is recomputed even when effort is unchanged, since projectMgmtVisible may have
	 * changed since the last call; the result is true if either the effort or the milestone state
	 * changed.
	 */
	public boolean setEffort(Object value) {
		boolean changed = ObjectUtils.different(effort, value);
		if (changed) {
			effort = value;
			invalidateCache();
		}
		boolean newIsMilestone = projectMgmtVisible && ChartEntityShape.effortIsZero(effort);
		if (isMilestone != newIsMilestone) {
			changed = true;
			isMilestone = newIsMilestone;
			invalidateCache();
		}
		return changed;
	}

	public Object getEffort() { return effort; }

	public Object getDuration() { return duration; }

	public boolean setDuration(Object value)  {
		boolean changed = ObjectUtils.different(duration, value);
		if (changed) {
			duration = value;
			invalidateCache();
		}
		return changed;
	}

	/**
	 * Lazily stores a default FLDate, so later calls return that same object until a setter
	 * replaces it.
	 */
	public FLDate getStartDate() {
		if (startDate == null)
			startDate = new FLDate();
		return this.startDate;
	}

	public boolean setStartDate(FLDate startDate) {
		boolean changed = false;
		if (!ObjectUtils.same(this.startDate, startDate)) {
			this.startDate = startDate;
			invalidateCache();
			changed = true;
		}
		return changed;
	}

	public FLTimeInterval getStartTime() {
		if (startTime == null)
			startTime = new FLTimeInterval(0);
		return this.startTime;
	}

	public boolean setStartTime(FLTimeInterval startTime) {
		boolean changed = false;
		if (!ObjectUtils.same(this.startTime, startTime)) {
			this.startTime = startTime;
			invalidateCache();
			changed = true;
		}
		return changed;
	}

	public FLDate getEndDate() {
		if (endDate == null)
			endDate = new FLDate();
		return this.endDate;
	}

	public boolean setEndDate(FLDate endDate) {
		boolean changed = false;
		if (!ObjectUtils.same(this.endDate, endDate)) {
			this.endDate = endDate;
			invalidateCache();
			changed = true;
		}
		return changed;
	}

	/**
	 * When no end time is set, the default is one working day, in seconds, taken from the
	 * document's standard workweek.
	 */
	public FLTimeInterval getEndTime() {
		if (endTime == null) {
			Workweek workweek = (Workweek)document.getStandardWorkweek();
			endTime = new FLTimeInterval(workweek.getHoursPerDayInSeconds());
		}
		return this.endTime;
	}

	public boolean setEndTime(FLTimeInterval endTime) {
		boolean changed = false;
		if (!ObjectUtils.same(this.endTime, endTime)) {
			this.endTime = endTime;
			invalidateCache();
			changed = true;
		}
		return changed;
	}

	public double getWidthMultiplier() { return mWidthMultiplier; }

	/**
	 * Reports a change only when the multiplier differs, but always reapplies width × multiplier
	 * to the outline.
	 */
	public boolean setOutlineWidth(double width, double widthMultiplier) {
		boolean changed = mWidthMultiplier != widthMultiplier;
		mWidthMultiplier = widthMultiplier;
		setOutlineWidth(width * mWidthMultiplier);
		return changed;
	}


	@Override
	public void drawOver(Graphics2D g2, boolean print) {
		// Same geometry as getCompletionBarFrame; the coordinates are truncated to int for the AWT
		// call.
		if (projectMgmtVisible && !isMilestone && completion > 0.0) {
			Rect2 compBarFrame = frame().inset(0, COMPLETION_INSET, frame().width() * (1.0 - completion), COMPLETION_INSET);
			AWT.setColor(g2, completionColor);
			g2.fillRoundRect((int)compBarFrame.xMin(), (int)compBarFrame.yMin(),
				 (int)compBarFrame.width(), (int)compBarFrame.height(),
				 CORNER_RADIUS_INT, CORNER_RADIUS_INT);
		}
	}

	@Override
	public boolean isPartHitByPoint(Point2 pt) {
		// Cleared first so that a hit on the body itself reports no part.
		lastPart = null;
		if (isHitByPoint(pt))
			return true;
		// Points that are near the shape but above or below the frame's vertical span set no part
		// and return false.
		if (distanceFromPoint(pt) <= 10.0) {
			Rect2 frame = frame();
			if (frame.yMin() <= pt.y && pt.y <= frame.yMax()) {
				if (pt.x < frame.xMin())
					lastPart = "predecessor";
				else if (pt.x > frame.xMax())
					lastPart = "successor";
			}
			return lastPart != null;
		} else {
			return false;
		}
	}

	@Override
	public String lastPartHit() {
		return lastPart;
	}

	/**
	 * Widens the frame by 10 units on each side so that it covers both connector spots.
	 */
	@Override
	protected Rect2 generatePartFrame() {
		return frame().inset(-10.0, 0);
	}

	@Override
	public Shape generatePartShape() {
		String part = part();
		Rect2 frame = frame();
		Rect2 spotFrame;
		// Any part other than "successor" gets the spot on the left side.
		if (part.equals("successor"))
			spotFrame = new Rect2(frame.xMax(), frame.yMin(), 10.0, frame.height());
		else
			spotFrame = new Rect2(frame.xMin() - 10.0, frame.yMin(), 10.0, frame.height());
		return AWT.roundRectangleShape(spotFrame, 10.0);
	}

	@Override
	public boolean syncToAttributes() {
		boolean changed = false;
		EID element = (EID)key();
		// setProjectMgmtVisible must run before setEffort, because setEffort derives isMilestone
		// from projectMgmtVisible.
		changed |= setOutlineWidth(OUTLINE_WIDTH, canvas.zoomFractionToWidthMultiplier(document.getChartZoomFraction()));
		changed |= setProjectMgmtVisible(document.isProjectManagementVisible());
		changed |= setCompletion(document.getCompletion(element));
		changed |= setStartDate((FLDate)document.getStartDate(element));
		changed |= setStartTime((FLTimeInterval)document.getStartTime(element));
		changed |= setEndDate((FLDate)document.getEndDate(element));
		changed |= setEndTime((FLTimeInterval)document.getEndTime(element));
		changed |= setEffort(document.getEffort(element));
		changed |= setDuration(document.getDuration(element));
		changed |= setEntityClass(document.getEntityClass(element));
		return changed;
	}

	@Override
	public void setInterpolation(AbstractShape startShape, AbstractShape endShape, double percent) {
		super.setInterpolation(startShape, endShape, percent);

		ChartEntityShape se0 = (ChartEntityShape)startShape;
		ChartEntityShape se1 = (ChartEntityShape)endShape;
		boolean startProjectMgmtVisible = se0.isProjectMgmtVisible();
		boolean endProjectMgmtVisible = se1.isProjectMgmtVisible();
		// If visibility differs between the two shapes, project-management visuals stay hidden for
		// the whole animation and only take the end value at percent 1.0.
		if (startProjectMgmtVisible != endProjectMgmtVisible && percent < 1.0)
			setProjectMgmtVisible(false);
		else
			setProjectMgmtVisible(endProjectMgmtVisible);

		// Completion is mapped by percent onto the range between the start and end shapes'
		// completions.
		setCompletion(MathUtils.denormalize(percent, se0.getCompletion(), se1.getCompletion()));

		EntityClass startClass = se0.getEntityClass();
		EntityClass endClass = se1.getEntityClass();
		// Discrete values snap at the midpoint: percent 0.4 takes the start shape's values and 0.5
		// takes the end shape's.
		boolean useFirst = percent < 0.5;
		entityClass = useFirst ? startClass : endClass;
		setEntityClass(entityClass);
		setStartDate(useFirst ? se0.getStartDate() : se1.getStartDate());
		setStartTime(useFirst ? se0.getStartTime() : se1.getStartTime());
		setEndDate(useFirst ? se0.getEndDate() : se1.getEndDate());
		setEndTime(useFirst ? se0.getEndTime() : se1.getEndTime());
		// Runs after the visibility update above, so the milestone state follows the interpolated
		// visibility.
		setEffort(useFirst ? se0.getEffort() : se1.getEffort());
		setDuration(useFirst ? se0.getDuration() : se1.getDuration());
		setOutlineWidth(OUTLINE_WIDTH, useFirst ? se0.getWidthMultiplier() : se1.getWidthMultiplier());
	}

	@Override
	public Shape generateFillShape() {
		// A milestone draws as a diamond inscribed in the frame expanded by half a unit, and the
		// outline and halo shapes below do the same.
		if (isMilestone)
			return diamondFromRect2(frame().inset(-0.5));
		else
			return super.generateFillShape();
	}

	@Override
	public Shape generateOutlineShape() {
		if (isMilestone)
			return diamondFromRect2(outlineFrame().inset(-0.5));
		else
			return super.generateOutlineShape();
	}

	@Override
	public Shape generateHaloShape() {
		if (isMilestone)
			return diamondFromRect2(haloFrame().inset(-0.5));
		else
			return super.generateHaloShape();
	}

	/**
	 * Example: a frame from 0.2 to 9.7 on both axes gives left and top 0, right and bottom 10, and
	 * center 5, so the vertices are (0,5), (5,0), (10,5), (5,10).
	 */
	private Shape diamondFromRect2(Rect2 frame) {
		// The diamond's vertices are the midpoints of the outward-rounded frame edges.
		int xCenter = (int)Math.round(frame.xCenter());
		int yCenter = (int)Math.round(frame.yCenter());

		int left = (int)Math.floor(frame.xMin());
		int top = (int)Math.floor(frame.yMin());
		int right = (int)Math.ceil(frame.xMax());
		int bottom = (int)Math.ceil(frame.yMax());

		int[] x = {left, xCenter, right, xCenter};
		int[] y = {yCenter, top, yCenter, bottom};
		return new Polygon(x, y, 4);
	}

	@Override
	public boolean overToolTipVisual(Point2 viewLocation) {
		// The tooltip appears only while project management is visible and the point lies inside
		// the frame.
		return projectMgmtVisible && frame().contains(viewLocation);
	}

	/**
	 * Effort must be a non-null FLTimeInterval; its seconds are formatted using the standard
	 * workweek's hours per day.
	 */
	private String makeEffortString() {
		FLTimeInterval fltiEffort = (FLTimeInterval)effort;
		int seconds = fltiEffort.toSeconds();
		Workweek workweek = (Workweek)document.getStandardWorkweek();
		return EntityShape.flTimeFormat.format(seconds, workweek.getHoursPerDay());
	}

	@SuppressWarnings("boxing")
	private String makeDurationString() {
		// Duration is expected to be a Double; its value is truncated to whole seconds before
		// formatting.
		double durationDouble = (Double)duration;
		Workweek workweek = (Workweek)document.getStandardWorkweek();
		return EntityShape.flTimeFormat.format((int)durationDouble, workweek.getHoursPerDay());
	}

	@Override
	public String toolTipForVisual() {
		Res r = FLRes.r;
		StringBuffer sb = new StringBuffer();
		// Recomputed from effort alone, without the visibility check the field uses, which matters
		// little because overToolTipVisual already requires visibility.
		boolean isMilestone = ChartEntityShape.effortIsZero(effort);
		sb.append("<html><body>");
		sb.append(r.get(isMilestone ? "fl.tip.milestone" : "fl.tip.start"));
		sb.append(" ");
		sb.append(EntityShape.dateFormat.format(getStartDate().date()));
		sb.append(" ");
		sb.append(EntityShape.flTimeFormat.format(getStartTime().toSeconds()));
		// In this branch effortIsZero was false, so effort is non-null and makeEffortString has a
		// value to cast.
		if (!isMilestone) {
			sb.append("<br/>");
			sb.append(r.get("fl.tip.finish"));
			sb.append(" ");
			sb.append(EntityShape.dateFormat.format(getEndDate().date()));
			sb.append(" ");
			sb.append(EntityShape.flTimeFormat.format(getEndTime().toSeconds()));
			sb.append("<br/>");
			sb.append(r.get("fl.tip.effort"));
			sb.append(" ");
			sb.append(makeEffortString());
		}
		sb.append("</body></html>");
		return sb.toString();
	}
}
