package com.lorrerel.shape;

import com.lorrerel.geom.Rect2;

/**
 * A rectangle filling its frame.
 */
public class RectShape<K> extends AbstractShape<K> {
	/**
	 * Nothing is overridden, so the fill, outline and halo are the base class's for this frame.
	 */
	public RectShape(K key, Rect2 frame) {
		super(key, frame);
	}
}
