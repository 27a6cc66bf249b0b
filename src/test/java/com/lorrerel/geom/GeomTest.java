/*
 * Checks the geom value types: rectangle union and insets, outward rounding to whole pixels,
 * alignment codes, edge setters and the sawtooth helpers. Rectangles are written as x, y, width,
 * height, and each expected value is a small worked example.
 */
package com.lorrerel.geom;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class GeomTest {
	@Test
	void unionsSpanBothAndSkipEmptyOperands() {
		// The union runs from x 0 to 30 and from y 0 to 25.
		assertEquals(new Rect2(0, 0, 30, 25), new Rect2(0, 0, 10, 10).union(new Rect2(20, 5, 10, 20)));
		Rect2i a = new Rect2i(5, 5, 10, 10);
		// a covers x 5–15 and y 5–15, the other covers x 0–4 and y 20–25, so the union is x 0–15
		// and y 5–25.
		assertEquals(new Rect2i(0, 5, 15, 20), a.unionNoEmpty(new Rect2i(0, 20, 4, 5)));
		// A zero-size rectangle far away does not stretch the union.
		assertEquals(a, a.unionNoEmpty(new Rect2i(100, 100, 0, 0)));
		// An empty receiver is skipped too, so the result is just the other operand.
		assertEquals(a, new Rect2i(-50, -50, 0, 3).unionNoEmpty(a));
	}

	@Test
	void insetsShrinkByLeftTopRightBottomAndNegativesGrow() {
		Rect2 r = new Rect2(10, 20, 100, 50);
		// x 10+1, y 20+2, width 100−1−3 = 96, height 50−2−4 = 44.
		assertEquals(new Rect2(11, 22, 96, 44), r.inset(1, 2, 3, 4));
		assertEquals(r.inset(1, 2, 3, 4), r.inset(new Insets2(1, 2, 3, 4)));
		// The two-argument form takes horizontal then vertical; −10 grows each side by 10, giving
		// x 0 and width 120.
		assertEquals(new Rect2(0, 20, 120, 50), r.inset(-10.0, 0));
		assertEquals(new Rect2(8, 18, 104, 54), r.inset(-2));
		assertEquals(new Rect2i(8, 18, 104, 54), new Rect2i(10, 20, 100, 50).inset(-2));
		// A size grown by negated insets: 21 x 21 with 4 left and right gives 29 x 21.
		assertEquals(new Delta2(29, 21), new Delta2(21, 21).inset(new Insets2(4, 0, 4, 0).negate()));
	}

	@Test
	void integralSnapsOutwardToWholePixels() {
		Rect2 r = new Rect2(1.5, -0.25, 2.0, 3.5);
		// x 1.5 rounds down to 1 and the right edge 3.5 up to 4, giving width 3; y −0.25 goes to
		// −1 and the bottom 3.25 to 4, giving height 5.
		assertEquals(new Rect2(1, -1, 3, 5), r.integral());
		assertEquals(new Rect2i(1, -1, 3, 5), r.asRect2i());
		assertEquals(new Rect2(3, 4, 5, 6), new Rect2i(3, 4, 5, 6).asRect2());
		// 10 × 1.5 = 15, and 5 × 1.5 = 7.5, which comes out as 8.
		assertEquals(new Delta2i(15, 8), new Delta2i(10, 5).multiply(1.5));
	}

	@Test
	void alignToReadsOctalDigitsForXAndY() {
		Rect2 box = new Rect2(0, 0, 100, 50);
		Rect2 small = new Rect2(Point2.ZERO, new Delta2(10, 10));
		// 33 places the square at the left and bottom, 36 at the right and bottom, 73 at the top
		// left, and 146 in the centre: (100−10)/2 = 45 and (50−10)/2 = 20.
		assertEquals(new Rect2(0, 40, 10, 10), small.alignTo(box, 33));
		assertEquals(new Rect2(90, 40, 10, 10), small.alignTo(box, 36));
		assertEquals(new Rect2(0, 0, 10, 10), small.alignTo(box, 73));
		assertEquals(new Rect2(45, 20, 10, 10), small.alignTo(box, 146));
	}

	@Test
	void edgeSettersMoveOrStretch() {
		Rect2 r = new Rect2(0, 0, 10, 20);
		// Height 4 with the bottom edge held at 20 moves y to 16.
		assertEquals(new Rect2(0, 16, 10, 4), r.setHeightHoldMax(4));
		// The rigid setter shifts the whole rectangle so its bottom is 50, keeping height 20, so y
		// becomes 30.
		assertEquals(new Rect2(0, 30, 10, 20), r.setYMaxRigid(50));
		// The flexible setters move one edge and change the size: min 5 gives height 15, then max
		// 15 gives height 10.
		assertEquals(new Rect2(0, 5, 10, 10), r.setYMinFlexible(5).setYMaxFlexible(15));
		// Two opposite corners given in either order produce the same rectangle.
		assertEquals(new Rect2(0, 0, 10, 20), new Rect2(new Point2(10, 20), Point2.ZERO));
		// (15, −3) is pulled in to the right edge 10 and the top edge 0.
		assertEquals(new Point2(10, 0), new Point2(15, -3).clampInside(r));
	}

	@Test
	void sawtoothsPeakAndDipAtMidpoint() {
		// Up-then-down peaks at 1 halfway and is back to 0 at 1; down-then-up is at 0.5 a quarter
		// of the way.
		assertEquals(1.0, GeometryUtils.sawtoothUpThenDown(0.5));
		assertEquals(0.0, GeometryUtils.sawtoothUpThenDown(1.0));
		assertEquals(0.5, GeometryUtils.sawtoothDownThenUp(0.25));
	}
}
