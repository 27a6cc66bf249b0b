/*
 * Checks that symbols draw. Each generator:id pair quoted in the scripting API source must resolve
 * by reflection and paint, bitmap and SVG files must draw at their own aspect ratio, and the two
 * sentinels must draw nothing. inked counts the pixels with any alpha on a transparent 60 × 40
 * image, which is how painting is measured throughout.
 */
package com.lorrerel.symbol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrerel.geom.Point2;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SymbolTest {
	/** Number of pixels the symbol paints at scale 32. */
	private static int inked(Symbol s) {
		// ARGB images start fully transparent, so only painted pixels carry alpha.
		BufferedImage image = new BufferedImage(60, 40, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		s.draw(g, new Point2(2, 2), 32);
		g.dispose();
		int n = 0;
		for (int x = 0; x < 60; x++)
			for (int y = 0; y < 40; y++)
				n += (image.getRGB(x, y) >>> 24) != 0 ? 1 : 0;
		return n;
	}

	private static SymbolGenerator generator(String className) throws Exception {
		// Each generator class must have a static getInstance, hence the null target for invoke.
		return (SymbolGenerator)Class.forName(className).getMethod("getInstance").invoke(null);
	}

	@Test
	void eachSymbolIdOfTheScriptingApiResolvesToAGeneratorThatDrawsIt() throws Exception {
		// The path is relative, so the test must run from the project root.
		String api = Files.readString(Path.of("src/main/java/com/lannetia/app/scripting/Application.java"));
		// Group 1 is the generator class name and group 2 the id, taken from quoted "class:id"
		// strings.
		Matcher m = Pattern.compile("\"(com\\.lorrerel\\.symbol\\.[\\w.]+):([\\w.]+)\"").matcher(api);
		int count = 0;
		while (m.find()) {
			Symbol s = new Symbol(generator(m.group(1)), m.group(2));
			// More than 50 inked pixels at scale 32 counts as drawn; the message is the matched
			// text.
			assertTrue(inked(s) > 50, m.group());
			// The symbol's height equals the requested scale.
			assertEquals(32, s.getSize(32).height(), 1e-9);
			count++;
		}
		// The source must hold exactly 43 pairs, so adding or removing one means changing this
		// count.
		assertEquals(43, count);
		assertTrue(generator("com.lorrerel.symbol.BitmapSymbolGenerator") instanceof BitmapSymbolGenerator);
		assertTrue(generator("com.lorrerel.symbol.SVGSymbolGenerator") instanceof SVGSymbolGenerator);
	}

	@Test
	void bitmapAndSvgSymbolsDrawTheirFilesAtTheirAspect(@TempDir File dir) throws Exception {
		BufferedImage png = new BufferedImage(20, 10, BufferedImage.TYPE_INT_ARGB);
		// The default graphics colour paints the whole image opaque.
		png.getGraphics().fillRect(0, 0, 20, 10);
		File pngFile = new File(dir, "s.png");
		ImageIO.write(png, "png", pngFile);
		File svgFile = new File(dir, "s.svg");
		Files.writeString(svgFile.toPath(), "<svg xmlns='http://www.w3.org/2000/svg' width='30' height='10'><rect width='30' height='10' fill='red'/></svg>");
		Symbol bitmap = new Symbol(BitmapSymbolGenerator.getInstance(), pngFile.getPath());
		Symbol svg = new Symbol(SVGSymbolGenerator.getInstance(), svgFile.getPath());
		// A 20 × 10 image drawn at height 32 is 64 wide; the 30 × 10 SVG is 96 wide.
		assertEquals(64, bitmap.getSize(32).width(), 1e-9);
		assertEquals(96, svg.getSize(32).width(), 1e-9);
		// Drawn at (2, 2) on a 60-wide image, the 64-wide bitmap is clipped to 58 columns, over 32
		// rows.
		assertEquals(58 * 32, inked(bitmap));
		// At least as many pixels, allowing for inked edge pixels.
		assertTrue(inked(svg) >= 58 * 32);
		Symbol missing = new Symbol(BitmapSymbolGenerator.getInstance(), new File(dir, "none.png").getPath());
		// A missing file draws nothing instead of failing.
		assertEquals(0, inked(missing));
	}

	@Test
	void sentinelsDrawNothingAndSymbolsCompareByGeneratorAndId() {
		assertEquals(0, Symbol.NO_SYMBOL.getSize(32).width());
		assertEquals(0, inked(Symbol.INHERIT_SYMBOL));
		SymbolGenerator flow = FlowchartSymbolGenerator.getInstance();
		// Symbols are equal when both the generator and the id match.
		assertEquals(new Symbol(flow, "circle"), new Symbol(flow, "circle"));
		assertNotEquals(new Symbol(flow, "circle"), new Symbol(flow, "oval"));
		assertNotEquals(new Symbol(flow, "star"), new Symbol(com.lorrerel.symbol.dingbat.DingbatSymbolGenerator.getInstance(), "star"));
		// toString gives the generator class name, a colon and the id, the same form as the API
		// strings.
		assertEquals("com.lorrerel.symbol.FlowchartSymbolGenerator:circle", new Symbol(flow, "circle").toString());
		// Half opacity paints the same pixels fainter.
		BufferedImage image = new BufferedImage(40, 40, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		new Symbol(flow, "square").draw(g, new Point2(2, 2), 32, 0.5);
		g.dispose();
		// Opacity 0.5 gives alpha of about 128, within 1, at a pixel inside the square.
		assertEquals(128, new Color(image.getRGB(16, 16), true).getAlpha(), 1);
	}
}
