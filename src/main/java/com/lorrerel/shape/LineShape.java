package com.lorrerel.shape;

import com.lorrerel.geom.Line2;
import com.lorrerel.geom.Point2;

/**
 * A straight line from line.start (tail) to line.end (head).
 */
public class LineShape<K> extends AbstractLineShape<K> {
	private final Line2 line;

	public LineShape(K key, Line2 line) {
		super(key, bounds(line.start, line.end));
		this.line = line;
	}

	public Line2 line() {
		return line;
	}

	@Override
	protected Point2[] points() {
		// Tail first, head second, in the order line.start to line.end.
		return new Point2[] { line.start, line.end };
	}
}
