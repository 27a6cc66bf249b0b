/*
 * Registers a fixed table of flowchart outlines in symbol units once, in the private constructor
 * of the single shared instance. The base generator then scales each one to a frame and draws it
 * white with a black outline.
 */
package com.lorrerel.symbol;

import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

/** The flowchart outlines, drawn white with a black outline. Wide symbols are 1.5 by 1. */
public class FlowchartSymbolGenerator extends ShapeSymbolGenerator {
	private static final double W = 1.5;
	private static final FlowchartSymbolGenerator INSTANCE = new FlowchartSymbolGenerator();

	public static FlowchartSymbolGenerator getInstance() {
		return INSTANCE;
	}

	private FlowchartSymbolGenerator() {
		// false selects the outlined, rather than solid, drawing in the base class.
		super(false);
		Rectangle2D rect = new Rectangle2D.Double(0, 0, W, 1);
		Rectangle2D square = new Rectangle2D.Double(0, 0, 1, 1);
		Ellipse2D circle = new Ellipse2D.Double(0, 0, 1, 1);
		add("rectangle", W, rect);
		// Lines appended to a shape add no filled area but show as strokes in the outline, here
		// 0.15 in from each side.
		add("rectangle.lined", W, join(rect, new Line2D.Double(0.15, 0, 0.15, 1), new Line2D.Double(W - 0.15, 0, W - 0.15, 1)));
		add("rectangle.round", W, new RoundRectangle2D.Double(0, 0, W, 1, 0.4, 0.4));
		add("circle", 1, circle);
		add("circle.double", 1, join(circle, new Ellipse2D.Double(0.12, 0.12, 0.76, 0.76)));
		add("lozenge", W, poly(W / 2, 0, W, 0.5, W / 2, 1, 0, 0.5));
		add("hexagon", W, poly(0.3, 0, W - 0.3, 0, W, 0.5, W - 0.3, 1, 0.3, 1, 0, 0.5));
		add("oval", W, new Ellipse2D.Double(0, 0, W, 1));
		add("parallelogram", W, poly(0.3, 0, W, 0, W - 0.3, 1, 0, 1));
		add("trapezoid.down", W, poly(0, 0, W, 0, W - 0.3, 1, 0.3, 1));
		add("square", 1, square);
		add("square.lined", 1, join(square, new Line2D.Double(0.2, 0, 0.2, 1), new Line2D.Double(0, 0.2, 1, 0.2)));
		add("crystal", 1, poly(0.25, 0, 0.75, 0, 1, 0.35, 0.5, 1, 0, 0.35));
		// The first corner sits at the top. The lowest corners reach only y 0.905, not 1, because
		// the polygon is inscribed in the unit circle.
		add("pentagon", 1, regular(5, 0, 0, 1, 1, 0));
		// Turning by π/8 puts a corner on each side of the top, giving a flat top edge.
		add("octagon", 1, regular(8, 0, 0, 1, 1, Math.PI / 8));
		add("triangle.up", 1, poly(0.5, 0, 1, 1, 0, 1));
		add("triangle.down", 1, poly(0, 0, 1, 0, 0.5, 1));
		Path2D p = new Path2D.Double();
		p.moveTo(0, 0.5);
		p.lineTo(0.3, 0);
		p.lineTo(W - 0.3, 0);
		// The control point at W + 0.1 makes the right end bulge outward.
		p.quadTo(W + 0.1, 0.5, W - 0.3, 1);
		p.lineTo(0.3, 1);
		p.closePath();
		add("display", W, p);
		p = new Path2D.Double();
		p.moveTo(0, 0);
		p.lineTo(W, 0);
		p.lineTo(W, 0.85);
		p.curveTo(1.1, 0.65, 0.4, 1.1, 0, 0.9);
		p.closePath();
		add("document", W, p);
		p = new Path2D.Double();
		p.moveTo(0.25, 0);
		p.lineTo(W, 0);
		p.lineTo(W, 1);
		p.lineTo(0.25, 1);
		p.quadTo(-0.15, 0.5, 0.25, 0);
		add("rectangle.bow.left", W, p);
		p = new Path2D.Double();
		p.moveTo(0.25, 0);
		p.lineTo(W - 0.25, 0);
		p.quadTo(W + 0.15, 0.5, W - 0.25, 1);
		p.lineTo(0.25, 1);
		p.quadTo(-0.15, 0.5, 0.25, 0);
		add("rectangle.bow.out", W, p);
		add("slant", W, poly(0, 0.3, W, 0, W, 1, 0, 1));
		add("square.circle", 1, join(square, new Ellipse2D.Double(0.1, 0.1, 0.8, 0.8)));
		p = new Path2D.Double();
		p.moveTo(0, 0.15);
		p.lineTo(0, 0.85);
		// connect true joins the lower half-ellipse to the left side, closing the body. The full
		// top ellipse is appended unconnected, so its rim shows in the outline.
		p.append(new Arc2D.Double(0, 0.7, 1, 0.3, 180, 180, Arc2D.OPEN), true);
		p.lineTo(1, 0.15);
		p.closePath();
		p.append(new Ellipse2D.Double(0, 0, 1, 0.3), false);
		add("cylinder", 1, p);
		add("card", W, poly(0.3, 0, W, 0, W, 1, 0, 1, 0, 0.3));
		p = new Path2D.Double();
		p.moveTo(0, 0.1);
		p.quadTo(W / 4, 0.3, W / 2, 0.1);
		p.quadTo(3 * W / 4, -0.1, W, 0.1);
		p.lineTo(W, 0.9);
		p.quadTo(3 * W / 4, 0.7, W / 2, 0.9);
		p.quadTo(W / 4, 1.1, 0, 0.9);
		p.closePath();
		add("tape", W, p);
		add("strip", W, join(rect, new Line2D.Double(0, 0.2, W, 0.2), new Line2D.Double(0, 0.8, W, 0.8)));
		add("connector.off.page", 1, poly(0, 0, 1, 0, 1, 0.6, 0.5, 1, 0, 0.6));
		// A circle of diameter 0.7 inset by 0.15, smaller than the plain circle.
		add("connector.on.page", 1, new Ellipse2D.Double(0.15, 0.15, 0.7, 0.7));
	}
}
