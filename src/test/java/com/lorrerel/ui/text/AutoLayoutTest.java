/*
 * Checks how AutoLayout wraps text: an automatic size fitted to a width-to-height ratio with a
 * minimum width, wrapping at a fixed maximum width, left and centred line positions, and a first
 * line measured from cap height. The lines helper turns each laid-out line's start and count back
 * into its substring, so wrapping can be compared as plain strings.
 */
package com.lorrerel.ui.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrerel.geom.Point2;
import com.lorrerel.geom.Rect2;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class AutoLayoutTest {
	/**
	 * Null transform, with antialiasing and fractional metrics on.
	 */
	private static final FontRenderContext FRC = new FontRenderContext(null, true, true);
	private static final Font FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
	private static final String TITLE = "Market demand for the new product line grows through the next two years";

	private static AutoLayout layout(FontSizeFunctor sizer) {
		return new AutoLayout(FRC, FONT, sizer);
	}

	private static List<String> lines(AutoLayout l, String text) {
		return l.linesLeftJustified(Point2.ZERO).stream().map(x -> text.substring(x.getStart(), x.getStart() + x.getCount())).collect(Collectors.toList());
	}

	@Test
	void wrapsATitleToTheWidthRatioAtAnAutomaticSize() {
		AutoLayout l = layout(BasicFontSizeFunctor.DEFAULT);
		// Nothing has been laid out yet, so there are no bounds.
		assertNull(l.getBounds());
		Rect2 narrow = l.layoutWithMinimum(TITLE, 20, 1.0);
		Rect2 wide = l.layoutWithMinimum(TITLE, 20, 6.0);
		// A larger ratio argument must give a wider, flatter block than ratio 1.
		assertTrue(narrow.width() / narrow.height() < wide.width() / wide.height(), narrow + " vs " + wide);
		assertTrue(wide.width() / wide.height() > 3 && wide.width() / wide.height() < 12, wide.toString());
		// Joining the lines with single spaces restores the title, so only the spaces at breaks
		// are dropped.
		assertEquals(TITLE, String.join(" ", lines(l, TITLE)));
		// The minimum width holds even for a short title.
		assertEquals(200, l.layoutWithMinimum("Go", 200, 1.0).width(), 1e-9);
		float shortSize = l.getDerivedFont().getSize2D();
		l.layoutWithMinimum(TITLE, 20, 2.0);
		// The short title of the previous layout was given a larger font than the long one at
		// ratio 2.
		assertTrue(shortSize > l.getDerivedFont().getSize2D(), "a short title is set larger");
	}

	@Test
	void wrapsAtSpacesAndLineFeedsKeepingLongWordsWhole() {
		AutoLayout l = layout(new BasicFontSizeFunctor(12, 12, 0, 1));
		String text = "alpha beta  gamma\nextraordinarily delta\n\nend";
		double wordWidth = l.layoutWithMaximum("alpha beta", 1000).width();
		// One unit wider than "alpha beta" fits those two words on a line but not "gamma" as well.
		Rect2 b = l.layoutWithMaximum(text, wordWidth + 1);
		// The double space disappears at the break, and the two line feeds leave an empty line.
		assertEquals(List.of("alpha beta", "gamma", "extraordinarily", "delta", "", "end"), lines(l, text));
		Vector<AutoLayout.Line> left = l.linesLeftJustified(new Point2(5, 7));
		Vector<AutoLayout.Line> centred = l.linesCenterJustified(new Point2(5, 7));
		assertEquals(5, left.get(1).getPosition().x, 1e-9);
		// Centring moves a line right by half its spare width: x = 5 + (block width - line width)
		// / 2.
		assertEquals(5 + (b.width() - left.get(1).getWidth()) / 2, centred.get(1).getPosition().x, 1e-9);
		assertTrue(left.get(1).getPosition().y > left.get(0).getPosition().y);
		assertTrue(left.get(2).getWidth() > wordWidth + 1, "a long word overflows on its own line");
		// The overlong word is kept whole and widens the bounds to its own width.
		assertEquals(left.get(2).getWidth(), b.width(), 1e-9);
		assertEquals(0, l.layoutWithMaximum(null, 100).height());
		// Null text gives zero height and no lines.
		assertEquals(0, l.linesLeftJustified(Point2.ZERO).size());
	}

	@Test
	void capHeightFirstLineIsTighter() {
		AutoLayout l = layout(new BasicFontSizeFunctor(20, 20, 0, 1));
		double ascentTop = l.layoutWithMaximum("Title", 500).height();
		l.setFirstLineUsesCapHeight(true);
		double capTop = l.layoutWithMaximum("Title", 500).height();
		// Measuring the first line from cap height rather than ascent shortens the block.
		assertTrue(capTop < ascentTop);
		assertEquals(20f, l.getDerivedFont().getSize2D());
	}
}
