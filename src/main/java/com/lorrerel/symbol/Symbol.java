package com.lorrerel.symbol;

import com.lorrerel.geom.Delta2;
import com.lorrerel.geom.Point2;
import com.lorrerel.geom.Rect2;
import com.lorrerel.geom.Rect2i;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.util.Objects;

/**
 * A symbol named by its generator and an ID within it. The scale is the symbol's height in user
 * units; the width follows the generator's aspect for the ID.
 */
public class Symbol {
	/**
	 * The sentinels have no generator, so they have zero size and draw nothing.
	 */
	public static final Symbol NO_SYMBOL = new Symbol(null, "none");
	/** The element takes the symbol of its entity class. */
	public static final Symbol INHERIT_SYMBOL = new Symbol(null, "inherited");

	private final SymbolGenerator mGenerator;
	private final String mID;

	public Symbol(SymbolGenerator generator, String id) {
		mGenerator = generator;
		mID = id;
	}

	public SymbolGenerator getGenerator() {
		return mGenerator;
	}

	public String getID() {
		return mID;
	}

	public Delta2 getSize(double scale) {
		return mGenerator == null ? Delta2.ZERO : mGenerator.getSize(mID).multiply(scale);
	}

	public Rect2 getFrame(Point2 origin, double scale) {
		return new Rect2(origin, getSize(scale));
	}

	/** Whole-pixel frame grown by a pixel so antialiased edges stay inside. */
	public Rect2i getScreenFrame(Point2 origin, double scale) {
		return getFrame(origin, scale).integral().asRect2i().inset(-1);
	}

	public void draw(Graphics2D g, Point2 origin, double scale) {
		if (mGenerator != null)
			mGenerator.draw(g, mID, getFrame(origin, scale));
	}

	public void draw(Graphics2D g, Point2 origin, double scale, double opacity) {
		// At 1 or more the symbol is drawn directly. At 0 or less nothing is drawn and no
		// composite is set.
		if (opacity >= 1.0) {
			draw(g, origin, scale);
		} else if (opacity > 0.0) {
			Composite old = g.getComposite();
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float)opacity));
			draw(g, origin, scale);
			g.setComposite(old);
		}
	}

	@Override
	public boolean equals(Object o) {
		// Generators are compared by identity. The two sentinels share the null generator and
		// differ only by ID.
		return o instanceof Symbol && ((Symbol)o).mGenerator == mGenerator && Objects.equals(((Symbol)o).mID, mID);
	}

	@Override
	public int hashCode() {
		// The hash uses only the ID, which agrees with equals, since equal symbols have equal IDs.
		return Objects.hashCode(mID);
	}

	/** The full ID: generator class name, a colon and the symbol name; sentinels give their name. */
	@Override
	public String toString() {
		// For example com.lorrerel.symbol.FlowchartSymbolGenerator:circle, or just none for
		// NO_SYMBOL.
		return mGenerator == null ? mID : mGenerator.getClass().getName() + ":" + mID;
	}
}
