package com.lorrerel.ui.text;

import com.lorrerel.geom.Point2;
import com.lorrerel.geom.Rect2;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.util.Vector;

/**
 * Wraps a text into lines, to a maximum width or to a width/height ratio, in a font sized by a
 * {@link FontSizeFunctor}. Lines break at spaces and at line feeds; a word wider than the width
 * keeps a line of its own. Bounds and line positions are relative to the top left of the text
 * block, which is the origin given to the draw and lines methods.
 */
public class AutoLayout {
	/** One laid-out line: its baseline start and the characters of the text it shows. */
	public static class Line {
		private final Point2 mPosition;
		private final int mStart;
		private final int mCount;
		private final double mWidth;

		/**
		 * The position is relative to the block's top left until place adds the origin.
		 */
		Line(Point2 position, int start, int count, double width) {
			mPosition = position;
			mStart = start;
			mCount = count;
			mWidth = width;
		}

		public Point2 getPosition() {
			return mPosition;
		}

		public int getStart() {
			return mStart;
		}

		public int getCount() {
			return mCount;
		}

		public double getWidth() {
			return mWidth;
		}
	}

	private final FontRenderContext mFrc;
	private final Font mFont;
	private final FontSizeFunctor mSizer;
	private boolean mFirstLineUsesCapHeight;
	private String mText;
	private Font mDerivedFont;
	private double mFirstBaseline;
	private double mLineHeight;
	private double mDescent;
	private Rect2 mBounds;
	private final Vector<Line> mLines = new Vector<>();

	public AutoLayout(FontRenderContext frc, Font font, FontSizeFunctor sizer) {
		mFrc = frc;
		mFont = font;
		mSizer = sizer;
	}

	/** The first line's top is at the capital height rather than the font's ascent. */
	public void setFirstLineUsesCapHeight(boolean b) {
		mFirstLineUsesCapHeight = b;
	}

	public Rect2 layoutWithMaximum(String text, double maxWidth) {
		prepare(text);
		return wrap(maxWidth, 0);
	}

	/**
	 * Wraps to the width at which the block's width is about {@code aspectRatio} times its height,
	 * but no narrower than {@code minWidth}.
	 */
	public Rect2 layoutWithMinimum(String text, double minWidth, double aspectRatio) {
		prepare(text);
		double area = width(0, mText.length()) * mLineHeight;
		// minWidth is also the smallest width the bounds report.
		return wrap(Math.max(minWidth, Math.sqrt(aspectRatio * area)), minWidth);
	}

	/** The bounds of the last layout, or null before the first. */
	public Rect2 getBounds() {
		return mBounds;
	}

	/** The font of the last layout, or null before the first. */
	public Font getDerivedFont() {
		return mDerivedFont;
	}

	public void drawLeftJustified(Graphics2D g, Point2 origin) {
		draw(g, linesLeftJustified(origin));
	}

	public void drawCenterJustified(Graphics2D g, Point2 origin) {
		draw(g, linesCenterJustified(origin));
	}

	public Vector<Line> linesLeftJustified(Point2 origin) {
		return place(origin, 0);
	}

	public Vector<Line> linesCenterJustified(Point2 origin) {
		return place(origin, 0.5);
	}

	private void prepare(String text) {
		// Null is treated as empty text: no lines, and bounds of 0 by 0 when minWidth is 0.
		mText = text == null ? "" : text;
		mDerivedFont = mFont.deriveFont(mSizer.getIdealSize(mText));
		LineMetrics lm = mDerivedFont.getLineMetrics("Hg", mFrc);
		mDescent = lm.getDescent();
		mLineHeight = lm.getAscent() + lm.getDescent() + lm.getLeading();
		// Visual bounds y is negative above the baseline, so negating it puts the first baseline
		// at cap height below the top.
		mFirstBaseline = mFirstLineUsesCapHeight ? -mDerivedFont.createGlyphVector(mFrc, "H").getVisualBounds().getY() : lm.getAscent();
	}

	private double width(int start, int end) {
		// An empty range is 0 without asking the font.
		return start >= end ? 0 : mDerivedFont.getStringBounds(mText, start, end, mFrc).getWidth();
	}

	private Rect2 wrap(double maxWidth, double minWidth) {
		mLines.clear();
		double widest = minWidth;
		int n = mText.length();
		// Empty text adds no lines. A final line feed adds no trailing line, but blank lines
		// between line feeds are kept as empty lines.
		for (int para = 0; para < n; ) {
			int paraEnd = mText.indexOf('\n', para);
			if (paraEnd < 0)
				paraEnd = n;
			int start = skipSpaces(para, paraEnd);
			do {
				// Greedy: take words while the line fits; the first word always goes in.
				int end = wordEnd(start, paraEnd);
				// next equals end at the paragraph end, which stops the loop. Widths are measured
				// from start, so inner spaces count.
				for (int next = wordEnd(skipSpaces(end, paraEnd), paraEnd); next > end && width(start, next) <= maxWidth; next = wordEnd(skipSpaces(end, paraEnd), paraEnd))
					end = next;
				double w = width(start, end);
				widest = Math.max(widest, w);
				// Baselines step by the line height: first baseline 12 and height 15 put the third
				// line at 42.
				mLines.add(new Line(new Point2(0, mFirstBaseline + mLines.size() * mLineHeight), start, end - start, w));
				start = skipSpaces(end, paraEnd);
			} while (start < paraEnd);
			// Step past the line feed.
			para = paraEnd + 1;
		}
		// From the top to the descent of the last baseline: with 3 lines, 12 + 2 × 15 + 3 = 45.
		double height = mLines.isEmpty() ? 0 : mFirstBaseline + (mLines.size() - 1) * mLineHeight + mDescent;
		mBounds = new Rect2(0, 0, widest, height);
		return mBounds;
	}

	private int skipSpaces(int i, int end) {
		while (i < end && Character.isWhitespace(mText.charAt(i)))
			i++;
		return i;
	}

	private int wordEnd(int i, int end) {
		while (i < end && !Character.isWhitespace(mText.charAt(i)))
			i++;
		return i;
	}

	private Vector<Line> place(Point2 origin, double justify) {
		Vector<Line> placed = new Vector<>();
		for (Line l : mLines)
			placed.add(new Line(origin.add(l.mPosition.x + justify * (mBounds.width() - l.mWidth), l.mPosition.y), l.mStart, l.mCount, l.mWidth));
		return placed;
	}

	private void draw(Graphics2D g, Vector<Line> lines) {
		// The caller's font is restored afterwards.
		Font old = g.getFont();
		g.setFont(mDerivedFont);
		// start and count index the text of the latest layout, so lines from an earlier one may
		// not match it.
		for (Line l : lines)
			g.drawString(mText.substring(l.mStart, l.mStart + l.mCount), (float)l.mPosition.x, (float)l.mPosition.y);
		g.setFont(old);
	}
}
