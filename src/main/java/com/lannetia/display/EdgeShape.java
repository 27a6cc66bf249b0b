package com.lannetia.display;

import com.lorrerel.geom.Line2;
import com.lorrerel.geom.Point2;
import com.lorrerel.geom.Rect2;
import com.lorrerel.graph.EID;
import com.lorrerel.graph.layout.LayoutEngine;
import com.lorrerel.graphics.AWT;
import com.lorrerel.graphics.ColorRGB;
import com.lorrerel.shape.Arrowhead;
import com.lorrerel.shape.LineShape;

import java.awt.Font;
import java.awt.Graphics2D;

/**
 * The arrow of one edge, from the successor side of its source to the predecessor side of its
 * target. Its colour and width follow the edge weight in [-1, 1] under the chosen colour scheme.
 */
public class EdgeShape extends LineShape<EID> {
	/** Edge colour schemes: the colours of weight -1, 0 and +1. */
	public enum Colors {
		RED_GRAY_BLACK(ColorRGB.RED, ColorRGB.GRAY, ColorRGB.BLACK),
		RED_YELLOW_BLACK(ColorRGB.RED, new ColorRGB(0.85, 0.75, 0.0), ColorRGB.BLACK),
		RED_YELLOW_GREEN(ColorRGB.RED, new ColorRGB(0.85, 0.75, 0.0), new ColorRGB(0.0, 0.6, 0.0));

		private final ColorRGB negative, neutral, positive;

		Colors(ColorRGB negative, ColorRGB neutral, ColorRGB positive) {
			this.negative = negative;
			this.neutral = neutral;
			this.positive = positive;
		}

		/** Blends from the neutral colour toward the negative or positive one by |weight|. */
		public ColorRGB colorForWeight(double weight) {
			// The weight is clamped to [-1, 1]. A weight of -0.5 lies halfway from the neutral
			// colour to the negative one.
			double w = Math.max(-1.0, Math.min(1.0, weight));
			return w < 0 ? ColorRGB.interpolate(neutral, negative, -w) : ColorRGB.interpolate(neutral, positive, w);
		}
	}

	private static final Font WEIGHT_FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 9);

	private final double mWeight;
	private final boolean mWeightVisible;

	public EdgeShape(EID key, Point2 start, Point2 end, double weight, Colors colors, boolean weightVisible, boolean backEdge) {
		super(key, new Line2(start, end));
		mWeight = weight;
		mWeightVisible = weightVisible;
		setOutlineColor(colors.colorForWeight(weight));
		// Back edges are always 1 px. Others are 1 + |weight| wide, so a weight of -0.5 gives 1.5
		// px.
		setLineWidth(backEdge ? 1.0 : 1.0 + Math.abs(weight));
		setHeadArrowhead(Arrowhead.NORMAL);
	}

	/** The end points of an edge between two frames for the orientation of the graph. */
	public static Point2[] endPoints(Rect2 from, Rect2 to, LayoutEngine.Orientation orientation) {
		// The default case covers every other orientation: from the right side's centre to the
		// left side's centre.
		switch (orientation) {
		case RIGHT_TO_LEFT:
			return new Point2[] { new Point2(from.xMin(), from.yCenter()), new Point2(to.xMax(), to.yCenter()) };
		case TOP_TO_BOTTOM:
			return new Point2[] { new Point2(from.xCenter(), from.yMax()), new Point2(to.xCenter(), to.yMin()) };
		case BOTTOM_TO_TOP:
			return new Point2[] { new Point2(from.xCenter(), from.yMin()), new Point2(to.xCenter(), to.yMax()) };
		default:
			return new Point2[] { new Point2(from.xMax(), from.yCenter()), new Point2(to.xMin(), to.yCenter()) };
		}
	}

	public double getWeight() {
		return mWeight;
	}

	@Override
	public void drawOver(Graphics2D g, boolean flag) {
		if (!mWeightVisible)
			return;
		// Two decimals in the default locale, so the separator may be a comma.
		String s = String.format("%.2f", mWeight);
		g.setFont(WEIGHT_FONT);
		AWT.setColor(g, ColorRGB.BLACK);
		Line2 l = line();
		// The label sits 3 px right of and above the midpoint of the line.
		g.drawString(s, (float) ((l.start.x + l.end.x) / 2 + 3), (float) ((l.start.y + l.end.y) / 2 - 3));
	}
}
