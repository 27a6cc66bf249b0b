package com.lorrerel.graphics;

import com.lorrerel.geom.Delta2i;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Reuses images for cached drawing. Acquired images are clear.
 */
public class BufferedImagePool {
	private static final int MAX_FREE = 32;
	private static final BufferedImagePool sDefault = new BufferedImagePool();

	private final List<RBufferedImage> free = new ArrayList<>();

	public static BufferedImagePool defaultBufferedImagePool() {
		return sDefault;
	}

	/**
	 * An image of at least size; a new one is made with the given capacity when no free one fits.
	 */
	public synchronized RBufferedImage acquire(Delta2i size, Delta2i capacity, int imageType) {
		// Clamped to at least 1×1 because a BufferedImage cannot be empty.
		size = size.clampGreaterEqual(new Delta2i(1, 1));
		RBufferedImage image = null;
		for (RBufferedImage i : free) {
			// Takes the first fit, not the best one; the image type must match.
			if (i.getType() == imageType && i.getWidth() >= size.dx && i.getHeight() >= size.dy) {
				image = i;
				break;
			}
		}
		if (image != null) {
			free.remove(image);
			Graphics2D g = image.createGraphics();
			// Clears the whole image, not only the active size, so no earlier drawing shows
			// through.
			g.setComposite(AlphaComposite.Clear);
			g.fillRect(0, 0, image.getWidth(), image.getHeight());
			g.dispose();
		} else {
			// The capacity is grown to at least size.
			image = new RBufferedImage(capacity.clampGreaterEqual(size), imageType);
		}
		image.setActiveSize(size);
		return image;
	}

	public synchronized void release(RBufferedImage image) {
		// Disposes the context so the next holder gets a fresh one.
		image.disposeContext();
		// At 32 free images the oldest is dropped.
		if (free.size() >= MAX_FREE)
			free.remove(0);
		free.add(image);
	}
}
