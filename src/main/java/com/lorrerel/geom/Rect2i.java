/*
 * An immutable whole-pixel rectangle made of a Point2i origin and a Delta2i size. Each operation
 * returns a new instance, and it converts to Rect2 and to an AWT Rectangle.
 */
package com.lorrerel.geom;

import java.awt.Rectangle;

/**
 * Immutable rectangle in pixels: origin and size.
 */
public final class Rect2i {
	public static final Rect2i ZERO = new Rect2i(0, 0, 0, 0);

	public final Point2i origin;
	public final Delta2i size;

	public Rect2i(Point2i origin, Delta2i size) {
		this.origin = origin;
		this.size = size;
	}

	public Rect2i(int x, int y, int width, int height) {
		this(new Point2i(x, y), new Delta2i(width, height));
	}

	public int xMin() {
		return origin.x;
	}

	public int yMin() {
		return origin.y;
	}

	public int width() {
		return size.dx;
	}

	public int height() {
		return size.dy;
	}

	public boolean isEmpty() {
		// A zero or negative width or height counts as empty, so a rectangle inset past half its
		// size is empty.
		return size.dx <= 0 || size.dy <= 0;
	}

	/** Each side moved in by d; negative grows. */
	public Rect2i inset(int d) {
		// For example, an inset of 2 on (0, 0) with size 10 x 10 gives (2, 2) with size 6 x 6.
		return new Rect2i(origin.x + d, origin.y + d, size.dx - 2 * d, size.dy - 2 * d);
	}

	/** Smallest rectangle holding both; an empty operand is ignored. */
	public Rect2i unionNoEmpty(Rect2i other) {
		// Empty operands are skipped before the min and max so their origins cannot stretch the
		// result; when both are empty, this is returned.
		if (other.isEmpty())
			return this;
		if (isEmpty())
			return other;
		int x = Math.min(origin.x, other.origin.x), y = Math.min(origin.y, other.origin.y);
		// For example, (0, 0, 4 x 4) joined with (2, 2, 5 x 5) gives (0, 0, 7 x 7), since the far
		// edges are 4 and 7.
		return new Rect2i(x, y, Math.max(origin.x + size.dx, other.origin.x + other.size.dx) - x,
			Math.max(origin.y + size.dy, other.origin.y + other.size.dy) - y);
	}

	public Rect2i setSize(Delta2i size) {
		return new Rect2i(origin, size);
	}

	public Rect2 asRect2() {
		return new Rect2(origin.x, origin.y, size.dx, size.dy);
	}

	public Rectangle asRectangle() {
		return new Rectangle(origin.x, origin.y, size.dx, size.dy);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Rect2i && ((Rect2i) o).origin.equals(origin) && ((Rect2i) o).size.equals(size);
	}

	@Override
	public int hashCode() {
		return origin.hashCode() * 31 + size.hashCode();
	}

	@Override
	public String toString() {
		return "(" + origin.x + ", " + origin.y + ") " + size;
	}
}
