package com.lorrerel.geom;

import java.awt.Rectangle;

/**
 * Immutable rectangle in user units: origin (the minimum corner) and size.
 */
public final class Rect2 {
	public static final Rect2 ZERO = new Rect2(0, 0, 0, 0);

	public final Point2 origin;
	public final Delta2 size;

	public Rect2(Point2 origin, Delta2 size) {
		this.origin = origin;
		this.size = size;
	}

	public Rect2(double x, double y, double width, double height) {
		this(new Point2(x, y), new Delta2(width, height));
	}

	public Rect2(Rectangle r) {
		this(r.x, r.y, r.width, r.height);
	}

	/** The rectangle spanning two corners given in any order. */
	public Rect2(Point2 corner1, Point2 corner2) {
		// Example: corners (5, 1) and (2, 4) give origin (2, 1) and size (3, 3).
		this(Math.min(corner1.x, corner2.x), Math.min(corner1.y, corner2.y), Math.abs(corner2.x - corner1.x), Math.abs(corner2.y - corner1.y));
	}

	public double xMin() {
		return origin.x;
	}

	public double yMin() {
		return origin.y;
	}

	public double xMax() {
		return origin.x + size.dx;
	}

	public double yMax() {
		return origin.y + size.dy;
	}

	public double xCenter() {
		return origin.x + size.dx / 2;
	}

	public double yCenter() {
		return origin.y + size.dy / 2;
	}

	public double width() {
		return size.dx;
	}

	public double height() {
		return size.dy;
	}

	public double dx() {
		return size.dx;
	}

	public Point2 xMin_yMin() {
		return origin;
	}

	public Point2 xMax_yMin() {
		return new Point2(xMax(), yMin());
	}

	public Point2 center() {
		return new Point2(xCenter(), yCenter());
	}

	public boolean contains(Point2 p) {
		// Edges are inclusive, so a point lying on xMax or yMax is inside.
		return p.x >= xMin() && p.x <= xMax() && p.y >= yMin() && p.y <= yMax();
	}

	/** Translated by d. */
	public Rect2 add(Delta2 d) {
		return new Rect2(origin.x + d.dx, origin.y + d.dy, size.dx, size.dy);
	}

	/** Smallest rectangle holding both. */
	public Rect2 union(Rect2 r) {
		// Unlike Rect2i.unionNoEmpty, a zero-size rectangle still counts: its origin stretches the
		// result.
		double x = Math.min(xMin(), r.xMin()), y = Math.min(yMin(), r.yMin());
		return new Rect2(x, y, Math.max(xMax(), r.xMax()) - x, Math.max(yMax(), r.yMax()) - y);
	}

	/**
	 * This rectangle's size placed inside container. The alignment is read as octal digits, the
	 * lowest for x and the next for y, each 1 = min, 2 = centre, 4 = max (18 = 022 centres, 33 =
	 * 041 is bottom-left, 73 = 0111 top-left). Higher digits are ignored.
	 */
	public Rect2 alignTo(Rect2 container, int alignment) {
		return new Rect2(align(alignment & 7, container.xMin(), container.width(), size.dx),
			align((alignment >> 3) & 7, container.yMin(), container.height(), size.dy), size.dx, size.dy);
	}

	private static double align(int code, double min, double room, double length) {
		// Max wins over centre when both bits are set, and a digit with neither gives min.
		// Example: min 10, room 100, length 40 gives 70 for max and 40 for centre.
		if ((code & 4) != 0)
			return min + room - length;
		if ((code & 2) != 0)
			return min + (room - length) / 2;
		return min;
	}

	/** Each side moved in by d; negative grows. */
	public Rect2 inset(double d) {
		return inset(d, d, d, d);
	}

	public Rect2 inset(double dx, double dy) {
		return inset(dx, dy, dx, dy);
	}

	public Rect2 inset(double left, double top, double right, double bottom) {
		// No clamping: insets larger than the size leave a negative width or height.
		return new Rect2(origin.x + left, origin.y + top, size.dx - left - right, size.dy - top - bottom);
	}

	public Rect2 inset(Insets2 insets) {
		return inset(insets.min.dx, insets.min.dy, insets.max.dx, insets.max.dy);
	}

	/** The smallest whole-pixel rectangle holding this one. */
	public Rect2 integral() {
		// Example: x from 1.2 to 3.5 gives x 1 and width 3, the floor and ceiling of the two
		// edges.
		double x = Math.floor(xMin()), y = Math.floor(yMin());
		return new Rect2(x, y, Math.ceil(xMax()) - x, Math.ceil(yMax()) - y);
	}

	public Rect2 interpolate(Rect2 to, double t) {
		// Origin and size move linearly; t = 0 is this and t = 1 is to.
		return new Rect2(new Point2(origin.x + (to.origin.x - origin.x) * t, origin.y + (to.origin.y - origin.y) * t), size.interpolate(to.size, t));
	}

	/** The whole-pixel rectangle covering this one. */
	public Rect2i asRect2i() {
		Rect2 r = integral();
		// The casts drop nothing, since integral already holds whole numbers.
		return new Rect2i((int) r.xMin(), (int) r.yMin(), (int) r.width(), (int) r.height());
	}

	public Rectangle asRectangle() {
		return asRect2i().asRectangle();
	}

	public Rect2 setOrigin(Point2 p) {
		return new Rect2(p, size);
	}

	public Rect2 setHeight(double h) {
		return new Rect2(origin.x, origin.y, size.dx, h);
	}

	/** Height h with the bottom edge kept. */
	public Rect2 setHeightHoldMax(double h) {
		// Example: a rectangle from y 10 to 50 set to height 15 runs from 35 to 50.
		return new Rect2(origin.x, yMax() - h, size.dx, h);
	}

	/** Moved so that xMin is x. */
	public Rect2 setXMinRigid(double x) {
		return new Rect2(x, origin.y, size.dx, size.dy);
	}

	/** Moved so that yMax is y. */
	public Rect2 setYMaxRigid(double y) {
		return new Rect2(origin.x, y - size.dy, size.dx, size.dy);
	}

	/** Top edge moved to y, bottom edge kept. */
	public Rect2 setYMinFlexible(double y) {
		// A y beyond yMax gives a negative height.
		return new Rect2(origin.x, y, size.dx, yMax() - y);
	}

	/** Bottom edge moved to y, top edge kept. */
	public Rect2 setYMaxFlexible(double y) {
		return new Rect2(origin.x, origin.y, size.dx, y - origin.y);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Rect2 && ((Rect2) o).origin.equals(origin) && ((Rect2) o).size.equals(size);
	}

	@Override
	public int hashCode() {
		return origin.hashCode() * 31 + size.hashCode();
	}

	@Override
	public String toString() {
		return origin + " " + size;
	}
}
