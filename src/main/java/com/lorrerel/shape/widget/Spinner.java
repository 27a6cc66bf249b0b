package com.lorrerel.shape.widget;

import com.lorrerel.geom.Rect2;
import com.lorrerel.graphics.AWT;
import com.lorrerel.graphics.ColorRGB;

import java.awt.BasicStroke;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;

/**
 * Round control showing a value in [0, 1] as a wedge swept clockwise from twelve o'clock, with
 * the value as a number or a symbol in the middle. A press-and-drag gesture changes the value
 * through setValue.
 */
public abstract class Spinner implements Cloneable {
	/** What the middle of a spinner shows. */
	public enum DisplayType { NONE, NUMERIC, SYMBOL }

	private static final Font NUMERIC_FONT = new Font(Font.SANS_SERIF, Font.BOLD, 9);
	private static final Font SMALL_NUMERIC_FONT = new Font(Font.SANS_SERIF, Font.BOLD, 7);
	private static final Font UNDEFINED_FONT = new Font(Font.SANS_SERIF, Font.BOLD, 11);
	private static final ColorRGB RING_COLOR = new ColorRGB(0.35, 0.35, 0.35);
	private static final ColorRGB DISABLED_COLOR = new ColorRGB(0.9, 0.9, 0.9);
	/** Width of the value ring left around the label. */
	private static final double RING = 4.0;

	private double value;
	private boolean enabled = true;
	private DisplayType displayType = DisplayType.NUMERIC;

	/** Two-digit numbers. */
	public static Font numericFont() {
		return NUMERIC_FONT;
	}

	/** Three-digit numbers. */
	public static Font smallNumericFont() {
		return SMALL_NUMERIC_FONT;
	}

	/** The mark of an undefined (NaN) value. */
	public static Font undefinedFont() {
		return UNDEFINED_FONT;
	}

	public double getValue() {
		return value;
	}

	public void setValue(double v) {
		value = v;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean b) {
		enabled = b;
	}

	public DisplayType getDisplayType() {
		return displayType;
	}

	public void setDisplayType(DisplayType t) {
		displayType = t;
	}

	/** Colour of the wedge for value v. */
	protected abstract ColorRGB wedgeColor(double v);

	/** The short symbol standing for value v. */
	protected abstract String symbol(double v);

	/** The text in the middle, or null for none. */
	public String text() {
		if (displayType == DisplayType.NONE)
			return null;
		if (Double.isNaN(value))
			return "?";
		// Numeric shows the value as a rounded percentage: 0.456 shows 46, and 1.0 shows 100.
		return displayType == DisplayType.SYMBOL ? symbol(value) : Long.toString(Math.round(value * 100));
	}

	public void draw(Graphics2D g, Rect2 frame, boolean highlighted) {
		// The half-unit inset keeps the ring stroke inside the frame.
		Rect2 f = frame.inset(0.5);
		Ellipse2D.Double disc = new Ellipse2D.Double(f.xMin(), f.yMin(), f.width(), f.height());
		AWT.setColor(g, enabled ? ColorRGB.WHITE : DISABLED_COLOR);
		g.fill(disc);
		String text = text();
		// NaN and values of zero or less draw no wedge. Values above 1 are drawn as a full circle.
		if (!Double.isNaN(value) && value > 0) {
			// Starts at 90 degrees, twelve o'clock. The negative extent sweeps clockwise, so 0.25
			// ends at three o'clock.
			Area wedge = new Area(new Arc2D.Double(f.xMin(), f.yMin(), f.width(), f.height(), 90, -360 * Math.min(value, 1), Arc2D.PIE));
			// With a label, the wedge is cut down to a ring RING wide, so the text sits on the
			// plain disc.
			if (text != null && !text.isEmpty()) {
				Rect2 in = f.inset(RING);
				wedge.subtract(new Area(new Ellipse2D.Double(in.xMin(), in.yMin(), in.width(), in.height())));
			}
			ColorRGB c = wedgeColor(value);
			AWT.setColor(g, enabled ? c : c.desaturate(1).lighten(0.3));
			g.fill(wedge);
		}
		// The stroke and font are restored afterwards. The colour is left as last set.
		Stroke stroke = g.getStroke();
		Font oldFont = g.getFont();
		AWT.setColor(g, highlighted ? ColorRGB.BLACK : RING_COLOR);
		g.setStroke(new BasicStroke(highlighted ? 1.5f : 1f));
		g.draw(disc);
		g.setStroke(stroke);
		if (text != null && !text.isEmpty()) {
			// Three-character text such as 100 takes the smaller font. The NaN mark ? takes the
			// larger one.
			Font font = Double.isNaN(value) ? UNDEFINED_FONT : text.length() > 2 ? SMALL_NUMERIC_FONT : NUMERIC_FONT;
			Rect2 b = AWT.getStringBounds(g.getFontRenderContext(), font, text);
			double cap = AWT.getUppercaseHeight(g.getFontRenderContext(), font);
			g.setFont(font);
			AWT.setColor(g, enabled ? ColorRGB.BLACK : ColorRGB.GRAY);
			// Centred horizontally on the string width. The baseline drops half the capital
			// height, so capitals are centred vertically and descenders are ignored.
			g.drawString(text, (float) (frame.xCenter() - b.width() / 2), (float) (frame.yCenter() + cap / 2));
			g.setFont(oldFont);
		}
	}

	/** An independent copy. */
	public Spinner duplicate() {
		try {
			// Spinner's own fields are primitives or an enum, so clone copies them outright.
			return (Spinner) clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
