/*
 * Draws a group as a translucent rectangle whose fill area is cut by an optional clip area and
 * whose alpha grows with nesting depth. The constructor picks the base color and alphas from the
 * collapsed state, syncToAttributes replaces the color with the document's, and setInterpolation
 * blends the colors of two group shapes. The clipped fill area is cached and is rebuilt after
 * invalidateCache clears it.
 */
package com.lannetia.display;

import com.lorrerel.MathUtils;
import com.lorrerel.ObjectUtils;
import com.lorrerel.RKey;
import com.lorrerel.geom.Delta2;
import com.lorrerel.geom.Insets2;
import com.lorrerel.geom.Rect2;
import com.lorrerel.graph.EID;
import com.lorrerel.graphics.AWT;
import com.lorrerel.graphics.ColorRGB;
import com.lorrerel.shape.AbstractShape;
import com.lorrerel.shape.RectShape;
import com.lannetia.app.FLDocument;

import java.awt.Graphics2D;
import java.awt.geom.Area;

import javax.swing.SwingUtilities;

public class ChartGroupShape extends RectShape<RKey> implements GraphShape {
	public static final Delta2 MIN_SIZE = new Delta2(80.0, 80.0);
	private static final Insets2 MIN_INSETS = new Insets2(20.0);
	private static final Insets2 TITLE_INSETS = new Insets2(16.0, 8.0, 12.0, 0.0);
	private static final double TITLE_MAX_WIDTH = 300.0;
	private static final double SYMBOL_SCALE = 32.0;
	private static final int SYMBOL_GAP = 10;
	private static final double DATE_MARGIN = 4.0;
	private static final double OUTLINE_WIDTH = 1.0;
	private static final double EXPANDED_OUTLINE_ALPHA = 0.0;
	private static final double EXPANDED_FILL_ALPHA = 0.1;
	private static final double COLLAPSED_OUTLINE_ALPHA = 0.5;
	private static final double COLLAPSED_FILL_ALPHA = 0.1;
	private static final double COLLAPSED_DESATURATE_FRACTION = 0.5;
	private static final double COLOR_BASE = 1.06;

	private static final ColorRGB EXPANDED_OUTLINE_COLOR = null;
	public static final ColorRGB EXPANDED_FILL_COLOR_DEFAULT = ColorRGB.BLUE;
	public static final ColorRGB[] EXPANDED_FILL_COLORS = {ColorRGB.RED, ColorRGB.ORANGE, ColorRGB.YELLOW, ColorRGB.GREEN, ColorRGB.BLUE, ColorRGB.VIOLET};
	public static final String[] EXPANDED_FILL_COLOR_NAMES = {
		 "fl.inspector.red",
		 "fl.inspector.orange",
		 "fl.inspector.yellow",
		 "fl.inspector.green",
		 "fl.inspector.blue",
		 "fl.inspector.purple"
	};
	private static final ColorRGB COLLAPSED_OUTLINE_COLOR = ColorRGB.BLACK;
	private static final ColorRGB COLLAPSED_FILL_COLOR = ColorRGB.BLACK;
	private static final ColorRGB DISCLOSURE_TRIANGLE_OPEN_COLOR = ColorRGB.BLUE.setA(0.3);
	private static final ColorRGB DISCLOSURE_TRIANGLE_CLOSED_COLOR = ColorRGB.BLACK.setA(0.3);
	private static final ColorRGB DISCLOSURE_TRIANGLE_PRESSED_COLOR = ColorRGB.BLACK;
	private static final ColorRGB MONOCHROME_OUTLINE_COLOR = ColorRGB.GRAY;
	private static final ColorRGB MONOCHROME_FILL_COLOR = ColorRGB.WHITE;

	private static final int TITLE_RENDER_SLOP = 2;

	private FLDocument document;
	private ChartComponent canvas;
	private boolean isCollapsed;
	private double fillColorAlpha;
	private double outlineColorAlpha;
	private ColorRGB brightFillColor;
	private ColorRGB brightOutlineColor;
	private Area clipArea;
	private Area clipFillArea;

	public ChartGroupShape(EID key, Rect2 frame, boolean isCollapsed, FLDocument document, ChartComponent canvas) {
		super(key, frame.integral());
		this.document = document;
		this.canvas = canvas;
		this.isCollapsed = isCollapsed;
		setOutlineWidth(OUTLINE_WIDTH);

		if (isCollapsed) {
			brightFillColor = EXPANDED_FILL_COLOR_DEFAULT.desaturate(COLLAPSED_DESATURATE_FRACTION);
			brightOutlineColor = COLLAPSED_OUTLINE_COLOR;
			fillColorAlpha = COLLAPSED_FILL_ALPHA;
			outlineColorAlpha = COLLAPSED_OUTLINE_ALPHA;
		} else {
			brightFillColor = EXPANDED_FILL_COLOR_DEFAULT;
			brightOutlineColor = EXPANDED_OUTLINE_COLOR;
			fillColorAlpha = EXPANDED_FILL_ALPHA;
			outlineColorAlpha = EXPANDED_OUTLINE_ALPHA;
		}
		// Depth is one more than the group's nesting level, so the formula below leaves a level-0
		// group's alpha unchanged.
		int nestingDepth = 1 + document.groupNestingLevel(document.groupForKey(key));

		// alpha = 1.06 − (1.06 − a)^depth, clamped to [0, 1]: expanded fill 0.1 stays 0.1 at depth
		// 1 and becomes about 0.138 at depth 2, while expanded outline 0.0 goes to −0.064 at depth
		// 2 and is clamped to 0.
		fillColorAlpha = MathUtils.clamp(COLOR_BASE - Math.pow(COLOR_BASE - fillColorAlpha, nestingDepth), 0.0, 1.0);
		outlineColorAlpha = MathUtils.clamp(COLOR_BASE - Math.pow(COLOR_BASE - outlineColorAlpha, nestingDepth), 0.0, 1.0);

		setFillColor(brightFillColor.setA(fillColorAlpha));
		// The expanded outline color is null, so expanded groups get no outline color.
		setOutlineColor(brightOutlineColor != null ? brightOutlineColor.setA(outlineColorAlpha) : null);
	}

	@Override
	public void invalidateCache(boolean geometryChanged) {
		// Must be called on the Swing event thread; this is checked only when assertions are
		// enabled.
		assert SwingUtilities.isEventDispatchThread();
		super.invalidateCache(geometryChanged);
		// Drops the cached clipped fill so that the next draw rebuilds it from the new geometry or
		// clip.
		clipFillArea = null;
	}

	public void setClipArea(Area clipArea) {
		this.clipArea = clipArea;
		invalidateCache();
	}

	private Area clipFillArea() {
		if (clipFillArea == null) {
			// Cloned because Area.subtract changes the area in place, and the shape's own fill
			// area must stay whole.
			clipFillArea = (Area)fillArea().clone();
			if (clipArea != null)
				clipFillArea.subtract(clipArea);
		}
		return clipFillArea;
	}

	@Override
	public void drawFill(Graphics2D g2, boolean print) {
		ColorRGB color;
		// Save-ink mode fills with plain white; otherwise a highlight color is muted and made half
		// transparent, and further desaturated for a group that is collapsed in the document.
		if (GraphComponent.getSaveInk())
			color = MONOCHROME_FILL_COLOR;
		else {
			ColorRGB highlightColor = highlightColor();
			if (highlightColor != null) {
				color = highlightColor;
				color = color.desaturate(0.25).darken(0.25).setA(0.5);
				if (document.isCollapsed((EID)key()))
					color = color.desaturate(0.5);
			} else
				color = fillColor();
		}
		AWT.setColor(g2, color);
		g2.fill(clipFillArea());
	}

	public ColorRGB getColor() {
		return brightFillColor;
	}

	/**
	 * brightFillColor keeps the caller's alpha, while the fill gets the depth-based
	 * fillColorAlpha.
	 */
	public boolean setColor(ColorRGB value) {
		boolean changed = false;
		if (ObjectUtils.different(value, brightFillColor)) {
			brightFillColor = value;
			setFillColor(brightFillColor.setA(fillColorAlpha));
			changed = true;
		}
		return changed;
	}

	@Override
	public boolean syncToAttributes() {
		boolean changed = false;
		EID element = (EID)key();
		ColorRGB color = document.colorForElement(element);
		// A collapsed group shows its color desaturated, as when it is built.
		if (color == null) {
			color = EXPANDED_FILL_COLOR_DEFAULT;
		}
		// Uses the collapsed flag fixed at construction, not the document's current state.
		if (isCollapsed)
			color = color.desaturate(COLLAPSED_DESATURATE_FRACTION);
		changed |= setColor(color);
		return changed;
	}

	@Override
	public void setInterpolation(AbstractShape startShape, AbstractShape endShape, double percent) {
		super.setInterpolation(startShape, endShape, percent);

		ChartGroupShape se0 = (ChartGroupShape)startShape;
		ChartGroupShape se1 = (ChartGroupShape)endShape;
		// Colors are blended continuously rather than snapped.
		setColor(se0.getColor().interpolate(se1.getColor(), percent));
	}
}
