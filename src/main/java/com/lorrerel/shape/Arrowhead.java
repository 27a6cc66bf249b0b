package com.lorrerel.shape;

import com.lorrerel.geom.Point2;

import java.awt.Shape;
import java.awt.geom.Path2D;

/**
 * Style of a line end. Sizes grow with the line width (taken as at least 2).
 */
public enum Arrowhead {
	/** Filled triangle, 4 widths long and 4 wide. */
	NORMAL(4.0, 2.0);

	private final double lengthFactor;
	private final double halfWidthFactor;

	Arrowhead(double lengthFactor, double halfWidthFactor) {
		this.lengthFactor = lengthFactor;
		this.halfWidthFactor = halfWidthFactor;
	}

	public double length(double lineWidth) {
		// Widths below 2 count as 2, so a line of width 1 still gets a head 8 long.
		return lengthFactor * Math.max(lineWidth, 2.0);
	}

	public double halfWidth(double lineWidth) {
		return halfWidthFactor * Math.max(lineWidth, 2.0);
	}

	/**
	 * How far the line stops short of the tip: half the length, where the head is still wider
	 * than the line.
	 */
	public double setback(double lineWidth) {
		return length(lineWidth) / 2;
	}

	/** The head with its tip at tip, pointing away from from. */
	public Shape shape(Point2 tip, Point2 from, double lineWidth) {
		double d = tip.distance(from);
		// A zero-length line, where tip equals from, points the head along +x instead of dividing
		// by zero.
		double ux = d == 0 ? 1 : (tip.x - from.x) / d, uy = d == 0 ? 0 : (tip.y - from.y) / d;
		// The base centre lies one head length back from the tip. The two base corners sit w to
		// either side of it, along the perpendicular (-uy, ux).
		double bx = tip.x - ux * length(lineWidth), by = tip.y - uy * length(lineWidth), w = halfWidth(lineWidth);
		Path2D.Double p = new Path2D.Double();
		p.moveTo(tip.x, tip.y);
		p.lineTo(bx - uy * w, by + ux * w);
		p.lineTo(bx + uy * w, by - ux * w);
		p.closePath();
		return p;
	}
}
