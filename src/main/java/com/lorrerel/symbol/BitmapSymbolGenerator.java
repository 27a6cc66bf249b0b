/*
 * Loads each symbol image on first use, caches it by ID, and draws it stretched into the given
 * frame, using the image's aspect ratio as the symbol size.
 */
package com.lorrerel.symbol;

import com.lorrerel.geom.Delta2;
import com.lorrerel.geom.Rect2;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Symbols drawn from image files: the ID is a file path or URL. An image that cannot be read draws
 * nothing.
 */
public class BitmapSymbolGenerator extends SymbolGenerator {
	private static final BitmapSymbolGenerator INSTANCE = new BitmapSymbolGenerator();
	private final Map<String, BufferedImage> mImages = new HashMap<>();

	public static BitmapSymbolGenerator getInstance() {
		return INSTANCE;
	}

	/**
	 * Synchronized so lookups and inserts on the shared instance's cache do not interleave. A
	 * failed read stores null, so each bad ID is read and reported only once.
	 */
	private synchronized BufferedImage image(String id) {
		if (!mImages.containsKey(id)) {
			BufferedImage image = null;
			try {
				File f = new File(id);
				// An existing file path is read from disk; any other ID is treated as a URL.
				image = f.isFile() ? ImageIO.read(f) : ImageIO.read(new URL(id));
			} catch (Exception e) {
				System.err.println("Cannot read symbol image " + id + ": " + e);
			}
			mImages.put(id, image);
		}
		return mImages.get(id);
	}

	@Override
	public Delta2 getSize(String id) {
		BufferedImage image = image(id);
		// Height is 1 and width is the aspect ratio, so a 200 by 100 image gives 2 by 1. An
		// unreadable ID falls back to the 1 by 1 default.
		return image == null ? super.getSize(id) : new Delta2((double)image.getWidth() / image.getHeight(), 1);
	}

	@Override
	public void draw(Graphics2D g, String id, Rect2 frame) {
		BufferedImage image = image(id);
		if (image != null) {
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(image, (int)Math.round(frame.xMin()), (int)Math.round(frame.yMin()), (int)Math.round(frame.width()), (int)Math.round(frame.height()), null);
		}
	}
}
