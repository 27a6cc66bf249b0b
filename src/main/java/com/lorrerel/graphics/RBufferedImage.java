package com.lorrerel.graphics;

import com.lorrerel.geom.Delta2i;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Pooled image: may be larger than the active size that was asked for; only the active size is
 * valid to draw. Keeps one graphics context, made afresh each time the pool hands it out.
 */
public class RBufferedImage extends BufferedImage {
	private Delta2i activeSize;
	private Graphics2D context;

	RBufferedImage(Delta2i capacity, int imageType) {
		super(capacity.dx, capacity.dy, imageType);
	}

	public Graphics2D getContext() {
		// Made on first use and reused until disposeContext.
		if (context == null)
			context = createGraphics();
		return context;
	}

	public Delta2i getActiveSize() {
		return activeSize;
	}

	void setActiveSize(Delta2i size) {
		activeSize = size;
	}

	void disposeContext() {
		if (context != null)
			context.dispose();
		// Cleared so the next getContext creates a new context.
		context = null;
	}
}
