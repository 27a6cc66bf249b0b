/*
 * The constructor computes the label once with capText: the entity's type ID if it is nonzero,
 * else its title cut to eight characters plus an ellipsis. premeasure measures the same text in
 * the same font, so callers can size the frame before the shape exists. drawLabel draws that label
 * left-aligned at the same padding. getTooltip reads the full title from the document each time it
 * is called.
 */
package com.lannetia.display;

import com.lannetia.app.FLDocument;
import com.lorrerel.geom.Delta2;
import com.lorrerel.geom.Rect2;
import com.lorrerel.graph.AID;
import com.lorrerel.graph.EID;
import com.lorrerel.graphics.AWT;
import com.lorrerel.graphics.ColorRGB;
import com.lorrerel.shape.RoundRectShape;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;

/**
 * In a hoisted view, stands for an entity outside the hoist at the far end of an edge: a small tag
 * with the entity's ID (or the start of its title), and its full title as tooltip.
 */
public class EntityEdgeCapShape extends RoundRectShape<AID> {
	private static final Font CAP_FONT = new Font(Font.SANS_SERIF, Font.BOLD, 9);
	/**
	 * A fixed antialiased, fractional-metrics context, so premeasure does not depend on any
	 * Graphics.
	 */
	private static final FontRenderContext FRC = new FontRenderContext(new AffineTransform(), true, true);
	private static final int MAX_TITLE_CHARS = 8;
	private static final double PAD = 4.0;

	private final FLDocument mDocument;
	private final EID mOriginatingEntity;

	public EntityEdgeCapShape(AID key, EID originatingEntity, Rect2 frame, FLDocument document) {
		super(key, frame, 4.0);
		mDocument = document;
		mOriginatingEntity = originatingEntity;
		setLabel(capText(document, originatingEntity));
		setFillColor(new ColorRGB(0.9, 0.9, 0.9));
		setOutlineColor(ColorRGB.GRAY);
		setOutlineWidth(1.0);
	}

	private static String capText(FLDocument document, EID entity) {
		int id = document.typeIDForElement(entity);
		if (id != 0)
			return Integer.toString(id);
		String title = document.titleForElement(entity);
		if (title == null)
			return "";
		// A title of twelve characters shows its first eight plus an ellipsis; eight or fewer show
		// unchanged.
		return title.length() > MAX_TITLE_CHARS ? title.substring(0, MAX_TITLE_CHARS) + "\u2026" : title;
	}

	public static Delta2 premeasure(FLDocument document, EID originatingEntity) {
		double w = CAP_FONT.getStringBounds(capText(document, originatingEntity), FRC).getWidth();
		// Width is the text width rounded up plus 4 pixels of padding on each side, matching the
		// offset drawLabel uses; the height is always 16.
		return new Delta2(Math.ceil(w) + 2 * PAD, 16);
	}

	public static Font getCapFont() {
		return CAP_FONT;
	}

	public EID getOriginatingEntity() {
		return mOriginatingEntity;
	}

	public String getTooltip() {
		return mDocument.titleForElement(mOriginatingEntity);
	}

	@Override
	public void drawLabel(Graphics2D g, boolean flag) {
		g.setFont(CAP_FONT);
		FontMetrics fm = g.getFontMetrics();
		AWT.setColor(g, ColorRGB.BLACK);
		Rect2 f = frame();
		g.drawString(label(), (float) (f.xMin() + PAD), (float) (f.yCenter() + (fm.getAscent() - fm.getDescent()) / 2.0));
	}
}
