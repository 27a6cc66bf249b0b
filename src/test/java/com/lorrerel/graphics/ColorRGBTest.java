/*
 * Checks ColorRGB's blends toward white, black and grey, its conversion to and from AWT colours,
 * and the choice of a label colour that contrasts with the colour itself. Components are compared
 * to within 1e-9.
 */
package com.lorrerel.graphics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;

import org.junit.jupiter.api.Test;

class ColorRGBTest {
	private static void assertColor(double r, double g, double b, double a, ColorRGB c) {
		assertEquals(r, c.r, 1e-9);
		assertEquals(g, c.g, 1e-9);
		assertEquals(b, c.b, 1e-9);
		assertEquals(a, c.a, 1e-9);
	}

	@Test
	void lightenAndDarkenMoveTowardWhiteAndBlackKeepingAlpha() {
		ColorRGB c = new ColorRGB(0.2, 0.4, 1.0).setA(0.5);
		// Lightening by half moves each component halfway to 1 (0.2 to 0.6, 0.4 to 0.7), while
		// darkening by half halves them; alpha stays 0.5.
		assertColor(0.6, 0.7, 1.0, 0.5, c.lighten(0.5));
		assertColor(0.1, 0.2, 0.5, 0.5, c.darken(0.5));
		assertColor(0.2, 0.4, 1.0, 0.5, c.lighten(0));
		// Full desaturation gives the weighted luma 0.299 r + 0.587 g + 0.114 b, here with b = 1.
		double y = 0.299 * 0.2 + 0.587 * 0.4 + 0.114;
		assertColor(y, y, y, 0.5, c.desaturate(1));
	}

	@Test
	void awtColourRoundTripKeepsAlpha() {
		// An alpha of 51 out of 255 is 0.2.
		ColorRGB c = new ColorRGB(new Color(255, 0, 0, 51));
		assertColor(1, 0, 0, 0.2, c);
		assertEquals(new Color(255, 0, 0, 51), c.asColor());
		// Components out of range are clamped for AWT.
		assertEquals(Color.WHITE, new ColorRGB(1.5, 2, 1).asColor());
	}

	@Test
	void labelColourContrastsWithBackground() {
		// Blue gets a white label and yellow a black one.
		assertEquals(ColorRGB.WHITE, ColorRGB.BLUE.labelColor(2.2));
		assertEquals(ColorRGB.BLACK, ColorRGB.YELLOW.labelColor(2.2));
		// A faint blue over white reads as bright.
		assertEquals(ColorRGB.BLACK, ColorRGB.BLUE.setA(0.1).labelColor(2.2));
	}
}
