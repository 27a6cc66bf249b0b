/*
 * Builds a fixed table of dingbat shapes in the unit square once, in the private constructor of
 * the shared instance. Strokes are turned into outlines first, because the solid base drawing only
 * fills and never strokes.
 */
package com.lorrerel.symbol.dingbat;

import com.lorrerel.symbol.ShapeSymbolGenerator;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

/** Dingbats, drawn solid black in a unit square. */
public class DingbatSymbolGenerator extends ShapeSymbolGenerator {
	private static final DingbatSymbolGenerator INSTANCE = new DingbatSymbolGenerator();

	public static DingbatSymbolGenerator getInstance() {
		return INSTANCE;
	}

	private DingbatSymbolGenerator() {
		super(true);
		Path2D p = new Path2D.Double();
		p.moveTo(0.3, 0.3);
		p.curveTo(0.3, 0.05, 0.7, 0.05, 0.7, 0.3);
		p.curveTo(0.7, 0.45, 0.5, 0.5, 0.5, 0.68);
		// The hook is a stroked path 0.14 wide, and the dot is a separate circle below it.
		add("question.mark", 1, join(stroke(0.14, p), new Ellipse2D.Double(0.42, 0.8, 0.16, 0.16)));
		p = new Path2D.Double();
		p.moveTo(0.15, 0.55);
		p.lineTo(0.4, 0.85);
		p.lineTo(0.85, 0.15);
		add("check.mark", 1, stroke(0.15, p));
		add("ballot.x", 1, join(stroke(0.15, new Line2D.Double(0.15, 0.15, 0.85, 0.85)), stroke(0.15, new Line2D.Double(0.85, 0.15, 0.15, 0.85))));
		Area asterisk = new Area();
		for (int i = 0; i < 3; i++) {
			double a = Math.PI * i / 3;
			// Three bars 0.9 long cross the centre at 0, 60 and 120 degrees. Uniting them as Areas
			// makes the overlap fill whatever the winding of each outline.
			asterisk.add(new Area(stroke(0.12, new Line2D.Double(0.5 + 0.45 * Math.sin(a), 0.5 - 0.45 * Math.cos(a), 0.5 - 0.45 * Math.sin(a), 0.5 + 0.45 * Math.cos(a)))));
		}
		add("asterisk", 1, asterisk);
		add("arrow.right", 1, poly(0, 0.35, 0.55, 0.35, 0.55, 0.1, 1, 0.5, 0.55, 0.9, 0.55, 0.65, 0, 0.65));
		double[] xy = new double[20];
		for (int i = 0; i < 10; i++) {
			// Ten corners 36 degrees apart alternate between outer radius 0.5 and inner radius
			// 0.2, starting at the top. The centre at y 0.52 puts the top point at 0.02 and the
			// lowest points at about 0.92.
			double a = Math.PI * i / 5, r = i % 2 == 0 ? 0.5 : 0.2;
			xy[2 * i] = 0.5 + r * Math.sin(a);
			xy[2 * i + 1] = 0.52 - r * Math.cos(a);
		}
		add("star", 1, poly(xy));
		Area hand = new Area(new RoundRectangle2D.Double(0.1, 0.3, 0.45, 0.45, 0.15, 0.15));
		hand.add(new Area(new RoundRectangle2D.Double(0.4, 0.3, 0.6, 0.13, 0.13, 0.13)));
		hand.add(new Area(new Rectangle2D.Double(0, 0.35, 0.12, 0.35)));
		add("hand.right", 1, hand);
		p = new Path2D.Double();
		p.moveTo(0.5, 0.3);
		p.curveTo(0.5, 0, 0, 0, 0, 0.35);
		p.curveTo(0, 0.6, 0.4, 0.75, 0.5, 0.95);
		p.curveTo(0.6, 0.75, 1, 0.6, 1, 0.35);
		p.curveTo(1, 0, 0.5, 0, 0.5, 0.3);
		p.closePath();
		add("heart", 1, p);
		add("lightning", 1, poly(0.55, 0, 0.15, 0.55, 0.45, 0.55, 0.3, 1, 0.85, 0.4, 0.55, 0.4, 0.75, 0));
		Area no = new Area(new Ellipse2D.Double(0, 0, 1, 1));
		// Removing the inner ellipse leaves a ring 0.12 wide, matching the width of the diagonal
		// bar.
		no.subtract(new Area(new Ellipse2D.Double(0.12, 0.12, 0.76, 0.76)));
		no.add(new Area(stroke(0.12, new Line2D.Double(0.2, 0.2, 0.8, 0.8))));
		add("intl.no", 1, no);
	}

	private static Shape stroke(double width, Shape s) {
		// Round caps and joins give the stroked ends rounded tips.
		return new BasicStroke((float)width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND).createStrokedShape(s);
	}
}
