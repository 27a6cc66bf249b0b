/*
 * Draws a filled rectangle, a rounded rectangle and a line with arrowheads into an image and
 * checks single pixels. It then checks hit testing, distances, arrowhead geometry, interpolation
 * between shapes and the global halo switch. JUnit builds a new instance for each test, so each
 * test gets fresh shapes with the colours set in the constructor.
 */
package com.lorrerel.shape;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrerel.geom.Line2;
import com.lorrerel.geom.Point2;
import com.lorrerel.geom.Rect2;
import com.lorrerel.graphics.ColorRGB;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.List;

import org.junit.jupiter.api.Test;

class ShapeTest {
	/**
	 * The frame spans x 10–50 and y 10–40.
	 */
	private final RectShape<String> rect = new RectShape<>("rect", new Rect2(10, 10, 40, 30));
	private final RoundRectShape<String> round = new RoundRectShape<>("round", new Rect2(60, 10, 40, 30), 8);
	/**
	 * Horizontal at y 60, from x 10 to 90.
	 */
	private final LineShape<String> line = new LineShape<>("line", new Line2(new Point2(10, 60), new Point2(90, 60)));

	ShapeTest() {
		rect.setFillColor(ColorRGB.RED);
		rect.setOutlineColor(ColorRGB.BLUE);
		rect.setOutlineWidth(2);
		round.setFillColor(ColorRGB.GREEN);
		line.setOutlineColor(ColorRGB.BLACK);
		line.setLineWidth(2);
		line.setHeadArrowhead(Arrowhead.NORMAL);
		line.setTailArrowhead(Arrowhead.NORMAL);
	}

	private static int rgb(BufferedImage image, int x, int y) {
		// Masks off the alpha byte so pixels compare as 0xRRGGBB.
		return image.getRGB(x, y) & 0xffffff;
	}

	private static String hit(List<AbstractShape<String>> shapes, double x, double y) {
		// The first shape in list order wins, so an overlap resolves to the earlier shape.
		for (AbstractShape<String> s : shapes)
			if (s.isHitByPoint(new Point2(x, y)))
				return s.key();
		return null;
	}

	@Test
	void shapesDrawAtTheirFramesWithOutlineAndArrowheads() {
		// TYPE_INT_RGB has no alpha; the white fill is the background that the assertions compare
		// against.
		BufferedImage image = new BufferedImage(110, 80, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 110, 80);
		for (AbstractShape<String> s : List.of(rect, round, line))
			s.draw(g, false);
		g.dispose();

		assertEquals(0xff0000, rgb(image, 30, 25));
		assertEquals(0x0000ff, rgb(image, 9, 25), "outline of width 2 just outside the frame");
		// x 6 lies beyond the 2-wide outline and is still white.
		assertEquals(0xffffff, rgb(image, 6, 25));
		assertEquals(0x00ff00, rgb(image, 80, 25));
		assertEquals(0xffffff, rgb(image, 60, 10), "rounded corner");
		assertEquals(0x000000, rgb(image, 50, 60));
		assertEquals(0xffffff, rgb(image, 50, 63), "the line is 2 wide");
		// Near the end at x 90, the head widens past the 2-wide stroke, so y 62 is inked at x 84
		// and at x 15.
		assertEquals(0x000000, rgb(image, 84, 62), "head");
		assertEquals(0x000000, rgb(image, 15, 62), "tail");
	}

	@Test
	void hitTestingFindsTheShapeUnderAPoint() {
		List<AbstractShape<String>> shapes = List.of(rect, round, line);
		assertEquals("rect", hit(shapes, 30, 25));
		assertEquals("rect", hit(shapes, 9, 25));
		assertEquals("round", hit(shapes, 80, 25));
		assertNull(hit(shapes, 59.5, 9.5), "outside the rounded corner");
		// A point 1.5 below the line's centre still counts as a hit, beyond the stroke's
		// half-width of 1.
		assertEquals("line", hit(shapes, 50, 61.5));
		assertNull(hit(shapes, 50, 70));
		// From y 70 to the centre at y 60 is 10; less the half-width of 1, that gives 9.
		assertEquals(9.0, line.distanceFromPoint(new Point2(50, 70)), 1e-9);
		// Point y 47 is 7 below the frame's bottom edge at y 40; less the 2-wide outline, that
		// gives 5.
		assertEquals(5.0, rect.distanceFromPoint(new Point2(30, 47)), 1e-9);
	}

	@Test
	void arrowheadTipSitsOnTheEndAndGrowsWithTheLineWidth() {
		// Line width 6: 24 long, 24 wide, line pulled back 12.
		Rectangle2D head = Arrowhead.NORMAL.shape(new Point2(100, 0), new Point2(0, 0), 6).getBounds2D();
		// The head runs back 24 from the tip at x 100 to x 76, and extends 12 to each side.
		assertEquals(new Rectangle2D.Double(76, -12, 24, 24), head);
		assertEquals(12.0, Arrowhead.NORMAL.setback(6));
		// Thin lines get the head of a 2-wide line.
		assertEquals(8.0, Arrowhead.NORMAL.length(1));
		LineShape<String> arrow = new LineShape<>(null, new Line2(new Point2(0, 0), new Point2(0, 100)));
		arrow.setLineWidth(6);
		arrow.setHeadArrowhead(Arrowhead.NORMAL);
		// The fill covers the full length of 100 and the head's width of 24.
		assertEquals(new Rect2(-12, 0, 24, 100), new Rect2(arrow.fillShape().getBounds()));
		// At y 50 the shaft is 6 wide, so x 12 misses. The head narrows from 24 wide at y 76 to
		// the tip at y 100, so its half-width is 10 at y 80 (x 8 hits) and 1.5 at y 97 (x 8
		// misses).
		assertFalse(arrow.isHitByPoint(new Point2(12, 50)));
		assertTrue(arrow.isHitByPoint(new Point2(8, 80)));
		assertFalse(arrow.isHitByPoint(new Point2(8, 97)));
	}

	@Test
	void interpolationBlendsFrameAndColoursAndCopiesKeepTheirClass() {
		RectShape<String> to = new RectShape<>("rect", new Rect2(30, 10, 60, 30));
		to.setFillColor(ColorRGB.BLUE);
		to.setOutlineColor(null);
		AbstractShape<String> t = rect.makeTransitionShape(to);
		// The transition shape is a new RectShape, not the source shape.
		assertTrue(t instanceof RectShape && t != rect);
		t.setInterpolation(rect, to, 0.5);
		// Halfway: x goes 10→30 = 20 and width 40→60 = 50.
		assertEquals(new Rect2(20, 10, 50, 30), t.frame());
		assertEquals(new ColorRGB(0.5, 0, 0.5), t.fillColor());
		// A target with no outline makes the outline fade out: blue at alpha 0.5 halfway, and null
		// at the end.
		assertEquals(ColorRGB.BLUE.setA(0.5), t.outlineColor());
		t.setInterpolation(rect, to, 1);
		assertNull(t.outlineColor());
		// Interpolation changes only t; the source keeps its frame.
		assertEquals(new Rect2(10, 10, 40, 30), rect.frame());
	}

	@Test
	void highlightShowsOnlyWhileHalosAreVisible() {
		rect.setHighlightColor(ColorRGB.YELLOW);
		assertEquals(ColorRGB.YELLOW, rect.highlightColor());
		// The switch is static, so it is turned back on in finally so that other tests still see
		// halos.
		AbstractShape.setHalosVisible(false);
		try {
			assertNull(rect.highlightColor());
			// With halos hidden, applyHighlightColor hands back the given colour unchanged.
			assertEquals(ColorRGB.RED, rect.applyHighlightColor(ColorRGB.RED));
		} finally {
			AbstractShape.setHalosVisible(true);
		}
	}
}
