package com.lorrerel.symbol;

import com.lorrerel.geom.Delta2;
import com.lorrerel.geom.Rect2;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.util.HashMap;
import java.util.Map;

/**
 * A generator whose symbols are shapes given in symbol units (top left at 0,0, height 1), drawn
 * either solid black or white with a black outline. Unknown IDs draw nothing.
 */
public abstract class ShapeSymbolGenerator extends SymbolGenerator {
	/**
	 * add fills both maps with the same keys, so a shape always has a width.
	 */
	private final Map<String, Shape> mShapes = new HashMap<>();
	private final Map<String, Double> mWidths = new HashMap<>();
	private final boolean mSolid;

	protected ShapeSymbolGenerator(boolean solid) {
		mSolid = solid;
	}

	/**
	 * Adding an ID again replaces its shape and width.
	 */
	protected void add(String id, double width, Shape shape) {
		mShapes.put(id, shape);
		mWidths.put(id, width);
	}

	@Override
	public Delta2 getSize(String id) {
		// An unknown ID reports the default size of 1 by 1.
		return new Delta2(mWidths.getOrDefault(id, 1.0), 1);
	}

	@Override
	public void draw(Graphics2D g, String id, Rect2 frame) {
		Shape unit = mShapes.get(id);
		if (unit == null)
			return;
		double scale = frame.height();
		// x scales by frame width over symbol width, and y by frame height. A 1.5-wide symbol in a
		// 30 by 20 frame scales both by 20.
		Shape s = new AffineTransform(frame.width() / mWidths.get(id), 0, 0, scale, frame.xMin(), frame.yMin()).createTransformedShape(unit);
		Color oldColor = g.getColor();
		Stroke oldStroke = g.getStroke();
		if (mSolid) {
			g.setColor(Color.BLACK);
			g.fill(s);
		} else {
			g.setColor(Color.WHITE);
			g.fill(s);
			g.setColor(Color.BLACK);
			// The outline is 1/24 of the height and never under 1: a height of 48 gives 2.
			g.setStroke(new BasicStroke((float)Math.max(1.0, scale / 24)));
			g.draw(s);
		}
		g.setColor(oldColor);
		g.setStroke(oldStroke);
	}

	/** A closed polygon through the given x, y pairs. */
	protected static Path2D poly(double... xy) {
		Path2D p = new Path2D.Double();
		// xy holds x, y pairs. Fewer than two values, or an odd count, throws
		// ArrayIndexOutOfBoundsException.
		p.moveTo(xy[0], xy[1]);
		for (int i = 2; i < xy.length; i += 2)
			p.lineTo(xy[i], xy[i + 1]);
		p.closePath();
		return p;
	}

	/** The shapes joined into one path. */
	protected static Path2D join(Shape... shapes) {
		Path2D p = new Path2D.Double();
		for (Shape s : shapes)
			p.append(s, false);
		return p;
	}

	/** A regular polygon of n corners inscribed in the ellipse of the box, first corner at top. */
	protected static Path2D regular(int n, double x, double y, double w, double h, double rotation) {
		double[] xy = new double[2 * n];
		for (int i = 0; i < n; i++) {
			// Angles run clockwise from the top in a y-down box. With n = 4 and rotation 0, the
			// corners are the top, right, bottom and left midpoints.
			double a = rotation + 2 * Math.PI * i / n;
			xy[2 * i] = x + w / 2 * (1 + Math.sin(a));
			xy[2 * i + 1] = y + h / 2 * (1 - Math.cos(a));
		}
		return poly(xy);
	}
}
