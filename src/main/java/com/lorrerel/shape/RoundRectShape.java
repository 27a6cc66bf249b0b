package com.lorrerel.shape;

import com.lorrerel.geom.Rect2;
import com.lorrerel.graphics.AWT;

import java.awt.Shape;

/**
 * A rectangle with rounded corners. The outline and halo follow the corners at their distance.
 */
public class RoundRectShape<K> extends AbstractShape<K> {
	private final double cornerRadius;

	public RoundRectShape(K key, Rect2 frame, double cornerRadius) {
		super(key, frame);
		this.cornerRadius = cornerRadius;
	}

	@Override
	public Shape generateFillShape() {
		return AWT.roundRectangleShape(frame(), cornerRadius);
	}

	@Override
	public Shape generateOutlineShape() {
		// The radius grows by the outline width so the outline corners run parallel to the fill's.
		return AWT.roundRectangleShape(outlineFrame(), cornerRadius + outlineWidth());
	}

	@Override
	public Shape generateHaloShape() {
		// The halo radius adds both widths, keeping the corners concentric with the fill.
		return AWT.roundRectangleShape(haloFrame(), cornerRadius + outlineWidth() + HALO_WIDTH);
	}
}
