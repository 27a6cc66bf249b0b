/*
 * Builds four balloon outlines about 1.5 units wide from ellipses, polygons and unions of them,
 * and hands each with its key to the inherited add inside the constructor of one shared instance.
 */
package com.lorrerel.symbol.writing;

import com.lorrerel.symbol.ShapeSymbolGenerator;

import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;

/** Writing balloons (talk, think, shout, dialog), drawn white with a black outline. */
public class WritingSymbolGenerator extends ShapeSymbolGenerator {
	private static final WritingSymbolGenerator INSTANCE = new WritingSymbolGenerator();

	public static WritingSymbolGenerator getInstance() {
		return INSTANCE;
	}

	private WritingSymbolGenerator() {
		super(false);
		add("balloon.talk", 1.5, balloon(0, 0, 1.5, 0.8, poly(0.35, 0.6, 0.2, 1, 0.65, 0.72)));
		add("balloon.think", 1.5, join(new Ellipse2D.Double(0, 0, 1.5, 0.75), new Ellipse2D.Double(0.3, 0.78, 0.14, 0.1), new Ellipse2D.Double(0.15, 0.9, 0.08, 0.08)));
		// The shout outline has 24 vertices at 15-degree steps, alternating radius 1 and 0.7, on
		// an ellipse centred at (0.75, 0.5) with half-axes 0.75 and 0.5; i = 0 gives the top point
		// (0.75, 0), and the points run clockwise on screen.
		double[] xy = new double[48];
		for (int i = 0; i < 24; i++) {
			double a = Math.PI * i / 12, r = i % 2 == 0 ? 1 : 0.7;
			xy[2 * i] = 0.75 + 0.75 * r * Math.sin(a);
			xy[2 * i + 1] = 0.5 - 0.5 * r * Math.cos(a);
		}
		add("balloon.shout", 1.5, poly(xy));
		add("balloon.dialog", 1.5, join(balloon(0, 0, 1, 0.55, poly(0.2, 0.4, 0.1, 0.75, 0.45, 0.5)),
				balloon(0.5, 0.3, 1, 0.55, poly(1.3, 0.7, 1.4, 1, 1.05, 0.8))));
	}

	/**
	 * Area merges the ellipse and tail into one outline, so the overlap leaves no seam.
	 */
	private static Shape balloon(double x, double y, double w, double h, Shape tail) {
		Area a = new Area(new Ellipse2D.Double(x, y, w, h));
		a.add(new Area(tail));
		return a;
	}
}
