package com.lannetia.logicgraph.entityclass;

import com.lorrerel.graphics.ColorRGB;
import com.lorrerel.symbol.Symbol;

import java.awt.Component;
import java.awt.Graphics;
import java.util.UUID;

import javax.swing.Icon;

/**
 * An entity's class: a name, symbol, colours, a built-in flag, a lasting UUID and the default
 * weight of new forward edges into its entities. The static helpers give display defaults for a
 * missing class, name or colour.
 */
public class EntityClass {
	public static final ColorRGB DEFAULT_BACKGROUND = new ColorRGB(1, 1, 0.8);

	private String mName;
	private final UUID mUUID;
	private final boolean mBuiltIn;
	private Symbol mSymbol;
	private ColorRGB mBackgroundColor;
	private ColorRGB mNameColor;
	private boolean mShowName = true;
	private Double mEdgeWeight;
	/**
	 * Package-private, so only Domain.addClass and removeClass set it, keeping it in step with the
	 * domain's list.
	 */
	Domain mDomain;

	public EntityClass(String name, UUID uuid, boolean builtIn) {
		mName = name;
		// A null uuid gets a fresh random one, so every class has a UUID. Callers that must keep
		// an identity across saves pass it in.
		mUUID = uuid != null ? uuid : UUID.randomUUID();
		mBuiltIn = builtIn;
	}

	public static String getName(EntityClass entityClass) {
		// A missing class and a null name both give the empty string.
		return entityClass != null ? getName(entityClass.mName) : "";
	}

	public static String getName(String className) {
		return className != null ? className : "";
	}

	public static ColorRGB getBackgroundColor(EntityClass entityClass) {
		return getBackgroundColor(entityClass != null ? entityClass.mBackgroundColor : null);
	}

	public static ColorRGB getBackgroundColor(ColorRGB color) {
		return color != null ? color : DEFAULT_BACKGROUND;
	}

	public static ColorRGB getNameColor(EntityClass entityClass) {
		return entityClass != null && entityClass.mNameColor != null ? entityClass.mNameColor : ColorRGB.BLACK;
	}

	public static boolean getShowName(EntityClass entityClass) {
		// A missing class shows no name, while a new class shows it by default.
		return entityClass != null && entityClass.mShowName;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public UUID getUUID() {
		return mUUID;
	}

	public boolean isBuiltIn() {
		return mBuiltIn;
	}

	/** The domain holding this class, or null. */
	public Domain getDomain() {
		return mDomain;
	}

	public Symbol getSymbol() {
		// Never null: a stored null is reported as NO_SYMBOL.
		return mSymbol != null ? mSymbol : Symbol.NO_SYMBOL;
	}

	public void setSymbol(Symbol symbol) {
		mSymbol = symbol;
	}

	/** The stored colour, or null. */
	public ColorRGB getBackgroundColor() {
		return mBackgroundColor;
	}

	public void setBackgroundColor(ColorRGB color) {
		mBackgroundColor = color;
	}

	/** The stored colour, or null. */
	public ColorRGB getNameColor() {
		return mNameColor;
	}

	public void setNameColor(ColorRGB color) {
		mNameColor = color;
	}

	public boolean getShowName() {
		return mShowName;
	}

	public void setShowName(boolean show) {
		mShowName = show;
	}

	/** The weight of new forward edges into this class's entities; null for the neutral weight. */
	public Double getEdgeWeight() {
		return mEdgeWeight;
	}

	public void setEdgeWeight(Double weight) {
		mEdgeWeight = weight;
	}

	/** A swatch of the background colour. */
	public Icon getIcon() {
		return new Icon() {
			@Override
			public void paintIcon(Component c, Graphics g, int x, int y) {
				g.setColor(getBackgroundColor(EntityClass.this).asColor());
				// A 12 by 10 swatch drawn one pixel down, inside the 14 by 12 icon.
				g.fillRoundRect(x, y + 1, 12, 10, 4, 4);
				g.setColor(getNameColor(EntityClass.this).asColor());
				g.drawRoundRect(x, y + 1, 12, 10, 4, 4);
			}

			@Override
			public int getIconWidth() {
				return 14;
			}

			@Override
			public int getIconHeight() {
				return 12;
			}
		};
	}

	@Override
	public String toString() {
		return getName(this);
	}
}
