package com.lorrerel.shape;

import com.lorrerel.geom.Point2;
import com.lorrerel.geom.Rect2;
import com.lorrerel.graphics.AWT;
import com.lorrerel.graphics.ColorRGB;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;

/**
 * A polyline from tail to head, lineWidth wide in the outline colour, with optional arrowheads.
 * Its fill shape is the stroked line with its heads; it has no separate outline.
 */
public abstract class AbstractLineShape<K> extends AbstractShape<K> {
	/** One end of a line. */
	public enum LinePart { HEAD, TAIL }

	private double lineWidth = 1.0;
	private Arrowhead headArrowhead;
	private Arrowhead tailArrowhead;

	protected AbstractLineShape(K key, Rect2 frame) {
		super(key, frame);
	}

	/** The points from tail to head, at least two. */
	protected abstract Point2[] points();

	/** Bounds of the points. */
	protected static Rect2 bounds(Point2... points) {
		// Needs at least one point: the first seeds the union.
		Rect2 r = new Rect2(points[0], points[0]);
		for (Point2 p : points)
			r = r.union(new Rect2(p, p));
		return r;
	}

	public void setLineWidth(double w) {
		lineWidth = w;
		// Width changes the stroked geometry, so the cached shapes are dropped.
		invalidateCache(true);
	}

	/** Null for none. */
	public void setHeadArrowhead(Arrowhead a) {
		headArrowhead = a;
		invalidateCache(true);
	}

	public void setTailArrowhead(Arrowhead a) {
		tailArrowhead = a;
		invalidateCache(true);
	}

	@Override
	public Shape generateFillShape() {
		Point2[] p = points();
		int n = p.length;
		Path2D.Double path = new Path2D.Double();
		// The ends are pulled back so the butt-capped line stops inside an arrowhead instead of
		// poking through its tip.
		Point2 start = pullBack(p[0], p[1], tailArrowhead), end = pullBack(p[n - 1], p[n - 2], headArrowhead);
		path.moveTo(start.x, start.y);
		for (int i = 1; i < n - 1; i++)
			path.lineTo(p[i].x, p[i].y);
		path.lineTo(end.x, end.y);
		// Butt caps end the line exactly at the pulled-back points; round joins smooth the bends.
		Area area = new Area(new BasicStroke((float) lineWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND).createStrokedShape(path));
		if (headArrowhead != null)
			area.add(new Area(headArrowhead.shape(p[n - 1], p[n - 2], lineWidth)));
		if (tailArrowhead != null)
			area.add(new Area(tailArrowhead.shape(p[0], p[1], lineWidth)));
		return area;
	}

	/** The end point moved toward from by the head's setback. */
	private Point2 pullBack(Point2 end, Point2 from, Arrowhead head) {
		double d = end.distance(from);
		if (head == null || d == 0)
			return end;
		// The setback is capped at the segment length so the end never passes the previous point.
		// A setback of 6 with d 4 gives f 1, which puts the end on from.
		double f = Math.min(head.setback(lineWidth), d) / d;
		return new Point2(end.x + (from.x - end.x) * f, end.y + (from.y - end.y) * f);
	}

	@Override
	public Shape generateOutlineShape() {
		// The outline equals the fill, so outlineArea is empty.
		return fillShape();
	}

	@Override
	public Shape generateHaloShape() {
		// A stroke 2*HALO_WIDTH wide reaches HALO_WIDTH beyond the body on each side.
		Area halo = new Area(new BasicStroke((float) (2 * HALO_WIDTH), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND).createStrokedShape(fillShape()));
		halo.add(fillArea());
		return halo;
	}

	@Override
	public Rect2 outlineFrame() {
		return AWT.rect2(fillShape().getBounds2D());
	}

	/** Distance from p to the nearest point of the line's body; 0 on it. */
	@Override
	public double distanceFromPoint(Point2 p) {
		Point2[] q = points();
		double d = Double.MAX_VALUE;
		for (int i = 1; i < q.length; i++)
			d = Math.min(d, Line2D.ptSegDist(q[i - 1].x, q[i - 1].y, q[i].x, q[i].y, p.x, p.y));
		// The distance to the centreline less half the width.
		return Math.max(0, d - lineWidth / 2);
	}

	@Override
	public boolean isHitByPoint(Point2 p) {
		// Allows 2 units of slack beyond the body.
		return distanceFromPoint(p) <= 2.0 || fillShape().contains(p.x, p.y);
	}

	/** The line in the outline colour. */
	@Override
	public void drawFill(Graphics2D g, boolean flag) {
		ColorRGB c = outlineColor();
		if (c != null) {
			// Null outline colour draws nothing; the highlight tints the line.
			AWT.setColor(g, applyHighlightColor(c));
			g.fill(fillShape());
		}
	}

	/**
	 * Empty because the fill already is the line; the outline ring would be empty anyway.
	 */
	@Override
	public void drawOutline(Graphics2D g, boolean flag) {
	}
}
