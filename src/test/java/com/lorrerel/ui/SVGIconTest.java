/*
 * Checks that an SVG icon without a viewBox takes its proportions from the root element's width
 * and height.
 */
package com.lorrerel.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SVGIconTest {
	@Test
	void sizeWithoutViewBoxFollowsWidthAndHeight(@TempDir Path dir) throws Exception {
		Path svg = dir.resolve("wide.svg");
		Files.writeString(svg, "<svg xmlns='http://www.w3.org/2000/svg' width='24px' height='12px'>"
				+ "<rect width='24' height='12'/></svg>");
		SVGIcon icon = new SVGIcon(svg.toUri().toString(), 18f, null, false);
		assertEquals(18, icon.getIconWidth());
		// The 24 by 12 source scaled to width 18 gives height 12 * 18 / 24 = 9, keeping the 2:1
		// ratio.
		assertEquals(9, icon.getIconHeight());
	}
}
