package com.lorrerel.graphics;

import java.awt.Color;

/**
 * Immutable colour with red, green, blue and alpha components in [0, 1].
 */
public final class ColorRGB {
	public static final ColorRGB BLACK = new ColorRGB(0, 0, 0);
	public static final ColorRGB WHITE = new ColorRGB(1, 1, 1);
	public static final ColorRGB GRAY = new ColorRGB(0.5, 0.5, 0.5);
	public static final ColorRGB CLEAR = new ColorRGB(0, 0, 0, 0);
	public static final ColorRGB RED = new ColorRGB(1, 0, 0);
	public static final ColorRGB ORANGE = new ColorRGB(1, 0.5, 0);
	public static final ColorRGB YELLOW = new ColorRGB(1, 1, 0);
	public static final ColorRGB GREEN = new ColorRGB(0, 1, 0);
	public static final ColorRGB BLUE = new ColorRGB(0, 0, 1);
	public static final ColorRGB VIOLET = new ColorRGB(0.5, 0, 1);

	public final double r;
	public final double g;
	public final double b;
	public final double a;

	public ColorRGB(double r, double g, double b) {
		this(r, g, b, 1.0);
	}

	public ColorRGB(double r, double g, double b, double a) {
		this.r = r;
		this.g = g;
		this.b = b;
		this.a = a;
	}

	/** Keeps the alpha of c. */
	public ColorRGB(Color c) {
		// Maps 8-bit components to [0,1].
		this(c.getRed() / 255.0, c.getGreen() / 255.0, c.getBlue() / 255.0, c.getAlpha() / 255.0);
	}

	public static ColorRGB interpolate(ColorRGB from, ColorRGB to, double t) {
		return from.interpolate(to, t);
	}

	public ColorRGB interpolate(ColorRGB to, double t) {
		// t is not clamped: values outside [0,1] extrapolate, and asColor clamps the result.
		return new ColorRGB(r + (to.r - r) * t, g + (to.g - g) * t, b + (to.b - b) * t, a + (to.a - a) * t);
	}

	public ColorRGB setA(double alpha) {
		return new ColorRGB(r, g, b, alpha);
	}

	/** Moves f of the way to the grey of equal luminance. */
	public ColorRGB desaturate(double f) {
		double y = luminance();
		// The grey keeps this colour's alpha, so only the hue fades.
		return interpolate(new ColorRGB(y, y, y, a), f);
	}

	/** Moves f of the way to black. */
	public ColorRGB darken(double f) {
		return interpolate(new ColorRGB(0, 0, 0, a), f);
	}

	/** Moves f of the way to white. */
	public ColorRGB lighten(double f) {
		return interpolate(new ColorRGB(1, 1, 1, a), f);
	}

	private double luminance() {
		// A weighted sum whose weights add to 1, so a grey maps to itself.
		return 0.299 * r + 0.587 * g + 0.114 * b;
	}

	/**
	 * Whether the colour, seen over white, is bright: its luminance on the given display gamma is
	 * above mid-grey.
	 */
	public boolean isBrightColor(double gamma) {
		// Composites over white, applies gamma, then weights; the weights add to 1. An opaque 0.5
		// grey gives exactly 0.5^gamma, which counts as bright because of >=.
		double y = 0.2126 * Math.pow(over(r), gamma) + 0.7152 * Math.pow(over(g), gamma) + 0.0722 * Math.pow(over(b), gamma);
		return y >= Math.pow(0.5, gamma);
	}

	private double over(double c) {
		// Blends with white: alpha 0 gives 1, and alpha 1 gives c.
		return c * a + 1.0 - a;
	}

	/** Black or white, whichever reads better on this colour. */
	public ColorRGB labelColor(double gamma) {
		return isBrightColor(gamma) ? BLACK : WHITE;
	}

	public Color asColor() {
		return new Color(clamp(r), clamp(g), clamp(b), clamp(a));
	}

	private static float clamp(double c) {
		return (float) Math.max(0.0, Math.min(1.0, c));
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ColorRGB))
			return false;
		ColorRGB c = (ColorRGB) o;
		// Exact comparison of the stored doubles, with the same fields as hashCode.
		return c.r == r && c.g == g && c.b == b && c.a == a;
	}

	@Override
	public int hashCode() {
		return ((Double.hashCode(r) * 31 + Double.hashCode(g)) * 31 + Double.hashCode(b)) * 31 + Double.hashCode(a);
	}

	@Override
	public String toString() {
		return "ColorRGB(" + r + ", " + g + ", " + b + ", " + a + ")";
	}
}
