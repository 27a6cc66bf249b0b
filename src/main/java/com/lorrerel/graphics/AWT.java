/*
 * Static helpers bridging the library's Rect2 and ColorRGB with Java2D: colour and font setup,
 * rendering hints, text metrics measured through a FontRenderContext, shapes built from
 * rectangles, and clip save and restore. The class holds no state; each call acts only on its
 * arguments or the given Graphics2D.
 */
package com.lorrerel.graphics;

import com.lorrerel.Disposer;
import com.lorrerel.geom.Rect2;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

/**
 * Java2D helpers for the geometry and colour types.
 */
public final class AWT {
	private AWT() {
	}

	public static void setColor(Graphics2D g, ColorRGB c) {
		// asColor clamps each component to [0, 1], so out-of-range values are drawn clipped rather
		// than rejected by Color.
		g.setColor(c.asColor());
	}

	public static void setFont(Graphics2D g, Font f) {
		g.setFont(f);
	}

	public static void setHighQualityRenderingHints(Graphics2D g) {
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
	}

	/** Logical bounds of s relative to its baseline origin. */
	public static Rect2 getStringBounds(FontRenderContext frc, Font f, String s) {
		// A null string is measured as empty instead of failing.
		return rect2(f.getStringBounds(s == null ? "" : s, frc));
	}

	/** Height of a capital letter above the baseline. */
	public static double getUppercaseHeight(FontRenderContext frc, Font f) {
		// Visual bounds grow upward as negative y, so negating the top gives a positive height.
		return -f.createGlyphVector(frc, "H").getVisualBounds().getY();
	}

	public static double getAscent(FontRenderContext frc, Font f) {
		return f.getLineMetrics("Hg", frc).getAscent();
	}

	public static double getDescent(FontRenderContext frc, Font f) {
		return f.getLineMetrics("Hg", frc).getDescent();
	}

	public static Shape roundRectangleShape(Rect2 r, double radius) {
		// RoundRectangle2D takes arc diameters, so a radius of 4 becomes arcs of 8.
		return new RoundRectangle2D.Double(r.xMin(), r.yMin(), r.width(), r.height(), 2 * radius, 2 * radius);
	}

	public static Shape rectangleShape(Rect2 r) {
		return new Rectangle2D.Double(r.xMin(), r.yMin(), r.width(), r.height());
	}

	public static Rect2 rect2(Rectangle2D r) {
		return new Rect2(r.getX(), r.getY(), r.getWidth(), r.getHeight());
	}

	/** Narrows the clip to r; disposing the result restores the previous clip. */
	public static Disposer saveClip(Graphics2D g, Rect2 r) {
		// Taken before clip() intersects with it, so nested saves must be disposed in reverse
		// order to unwind correctly.
		Shape old = g.getClip();
		g.clip(rectangleShape(r));
		return () -> g.setClip(old);
	}
}
