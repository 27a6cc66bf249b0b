/*
 * Draws a triangle whose turn and colour follow a stored open fraction, with a pressed flag
 * overriding the colour; callers set the state, then call draw on each paint.
 */
package com.lorrerel.shape.widget;

import com.lorrerel.geom.Rect2;
import com.lorrerel.graphics.AWT;
import com.lorrerel.graphics.ColorRGB;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;

/**
 * Triangle pointing right when closed and down when open, turning with the open fraction.
 */
public class DisclosureTriangle implements Cloneable {
	private final ColorRGB openColor;
	private final ColorRGB closedColor;
	private final ColorRGB pressedColor;
	private double openFraction;
	private boolean pressed;

	public DisclosureTriangle(ColorRGB openColor, ColorRGB closedColor, ColorRGB pressedColor) {
		this.openColor = openColor;
		this.closedColor = closedColor;
		this.pressedColor = pressedColor;
	}

	/** 0 closed, 1 open. */
	public void setOpenFraction(double f) {
		openFraction = f;
	}

	public double openFraction() {
		return openFraction;
	}

	public void setPressed(boolean pressed) {
		this.pressed = pressed;
	}

	public void draw(Graphics2D g, Rect2 frame) {
		// With a 20 by 10 frame, s is 6, so the triangle is 6 long and 6 tall.
		double s = Math.min(frame.width(), frame.height()) * 0.6;
		Path2D.Double p = new Path2D.Double();
		// The corners' x values (-s/3, 2s/3, -s/3) average to 0, so the centroid is at the origin
		// and turning about the frame centre keeps the triangle centred.
		p.moveTo(-s / 3, -s / 2);
		p.lineTo(2 * s / 3, 0);
		p.lineTo(-s / 3, s / 2);
		p.closePath();
		AffineTransform t = AffineTransform.getTranslateInstance(frame.xCenter(), frame.yCenter());
		// Java's y axis points down, so fraction 1 is a quarter turn clockwise on screen, from
		// pointing right to pointing down.
		t.rotate(openFraction * Math.PI / 2);
		AWT.setColor(g, pressed ? pressedColor : closedColor.interpolate(openColor, openFraction));
		g.fill(t.createTransformedShape(p));
	}

	/** An independent copy. */
	public DisclosureTriangle duplicate() {
		try {
			return (DisclosureTriangle) clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
