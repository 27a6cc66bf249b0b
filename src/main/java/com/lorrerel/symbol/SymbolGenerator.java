package com.lorrerel.symbol;

import com.lorrerel.geom.Delta2;
import com.lorrerel.geom.Rect2;

import java.awt.Graphics2D;

/**
 * A family of symbols. Each concrete generator is a singleton reached through a public static
 * getInstance(), so a symbol ID "class:name" can be resolved by class name.
 */
public abstract class SymbolGenerator {
	/** Size of the symbol at scale 1, whose height is 1. */
	public Delta2 getSize(String id) {
		// A square by default. Subclasses return the width as an aspect, with the height kept at
		// 1.
		return new Delta2(1, 1);
	}

	/** Draws the symbol to fill {@code frame}. */
	public abstract void draw(Graphics2D g, String id, Rect2 frame);

}
