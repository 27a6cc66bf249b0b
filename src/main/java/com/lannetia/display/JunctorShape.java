/*
 * Draws a junctor as a circle of fixed size with its forward operator's one-character sign in the
 * middle. syncToAttributes reads the operator from the document's graph and updates the label and
 * cache only when the sign changes; drawLabel centres it.
 */
package com.lannetia.display;

import com.lannetia.app.FLDocument;
import com.lannetia.logicgraph.operator.VertexOperator;
import com.lorrerel.ObjectUtils;
import com.lorrerel.geom.Delta2;
import com.lorrerel.geom.Rect2;
import com.lorrerel.graph.EID;
import com.lorrerel.graph.Vertex;
import com.lorrerel.graphics.AWT;
import com.lorrerel.graphics.ColorRGB;
import com.lorrerel.shape.RoundRectShape;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;

/**
 * A junctor: a small circle that combines several edges, labelled with its operator.
 */
public class JunctorShape extends RoundRectShape<EID> implements GraphShape {
	public static final Font SINGLE_CHAR_LABEL_FONT = new Font(Font.SANS_SERIF, Font.BOLD, 12);
	/**
	 * Also the node size the graph view gives the layout engine for every junctor.
	 */
	public static final Delta2 SIZE = new Delta2(26, 26);
	private static final ColorRGB FILL_COLOR = new ColorRGB(0.93, 0.93, 0.93);

	private final FLDocument mDocument;

	public JunctorShape(EID key, Rect2 frame, FLDocument document) {
		// A corner radius of half the 26-unit width makes the rounded rectangle a circle.
		super(key, frame, SIZE.dx / 2);
		mDocument = document;
		setOutlineWidth(1.5);
		setFillColor(FILL_COLOR);
		setOutlineColor(ColorRGB.BLACK);
	}

	/** The one-character sign of an operator shown in the circle. */
	public static String operatorLabel(VertexOperator operator) {
		// Four operator types get a fixed sign; any other operator shows the first character of
		// its display name, and null shows nothing.
		if (operator instanceof VertexOperator.FuzzyAnd)
			return "\u2227";
		if (operator instanceof VertexOperator.FuzzyOr)
			return "\u2228";
		if (operator instanceof VertexOperator.Product)
			return "\u00d7";
		if (operator instanceof VertexOperator.Average)
			return "\u03bc";
		return operator == null ? "" : operator.getDisplayName().substring(0, 1);
	}

	@Override
	public boolean syncToAttributes() {
		// An element no longer in the graph shows an empty label.
		Vertex v = mDocument.graph().vertexForEID(key());
		String label = v == null ? "" : operatorLabel(mDocument.graph().getForwardOperator(v));
		// An unchanged label returns false with no redraw; otherwise the cache is invalidated so
		// the new sign is drawn.
		if (!ObjectUtils.different(label, label()))
			return false;
		setLabel(label);
		invalidateCache();
		return true;
	}

	@Override
	public void drawLabel(Graphics2D g, boolean flag) {
		String s = label();
		if (s == null || s.isEmpty())
			return;
		g.setFont(SINGLE_CHAR_LABEL_FONT);
		FontMetrics fm = g.getFontMetrics();
		AWT.setColor(g, ColorRGB.BLACK);
		Rect2 f = frame();
		// Centred horizontally by half the string width; a baseline of centre + (ascent −
		// descent)/2 puts the glyphs' middle on the centre, so ascent 12 and descent 3 give a
		// baseline 4.5 below it.
		g.drawString(s, (float) (f.xCenter() - fm.stringWidth(s) / 2.0), (float) (f.yCenter() + (fm.getAscent() - fm.getDescent()) / 2.0));
	}
}
