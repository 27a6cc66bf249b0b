/*
 * Builds a note box whose size is fixed at construction: the text is wrapped into lines no wider
 * than MAX_TEXT_WIDTH, and the frame is sized to the widest line plus margins and an optional
 * number row. drawLabel then draws the number and the stored lines top-down inside that frame.
 */
package com.lannetia.display;

import com.lorrerel.geom.Rect2;
import com.lorrerel.graphics.AWT;
import com.lorrerel.graphics.ColorRGB;
import com.lorrerel.shape.RectShape;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

/**
 * A note (annotation) box: the note's text, wrapped, with its number in the top-left corner.
 */
public class AnnotationShape extends RectShape<Object> {
	public static final Font NOTE_NUMBER_FONT = new Font(Font.SANS_SERIF, Font.BOLD, 10);
	private static final GraphFontSpec DEFAULT_NOTE_FONT = new GraphFontSpec(Font.SANS_SERIF, Font.PLAIN, 11);
	private static final ColorRGB FILL_COLOR = new ColorRGB(1.0, 0.98, 0.8);
	private static final double MAX_TEXT_WIDTH = 240.0;
	private static final double MARGIN = 6.0;

	private final List<String> mLines;
	private final Font mFont;
	private final int mNoteNumber;
	private final double mLineHeight;

	/** Sizes the box for the text in the given font, measured with the owner's font render context. */
	public AnnotationShape(JComponent owner, String text, int noteNumber, GraphFontSpec font) {
		super(null, Rect2.ZERO);
		// A null spec falls back to the default note font.
		mFont = (font != null ? font : DEFAULT_NOTE_FONT).generateFont(11);
		mNoteNumber = noteNumber;
		FontMetrics fm = owner.getFontMetrics(mFont);
		FontRenderContext frc = fm.getFontRenderContext();
		// Null text counts as empty, which still wraps to one empty line.
		mLines = wrap(text == null ? "" : text, fm);
		double width = 0;
		for (String line : mLines)
			width = Math.max(width, mFont.getStringBounds(line, frc).getWidth());
		mLineHeight = fm.getHeight();
		// A row is reserved for the number only when it is positive; with line height 14, two
		// lines and a number, the height is 14 + 28 + 12 = 54.
		double top = noteNumber > 0 ? fm.getHeight() : 0;
		setFrame(new Rect2(0, 0, Math.ceil(width) + 2 * MARGIN, top + mLineHeight * mLines.size() + 2 * MARGIN));
		setFillColor(FILL_COLOR);
		setOutlineColor(ColorRGB.GRAY);
		setOutlineWidth(1.0);
	}

	private static List<String> wrap(String text, FontMetrics fm) {
		List<String> lines = new ArrayList<>();
		// The limit -1 keeps trailing empty strings, so text ending in a newline gives a final
		// empty line.
		for (String para : text.split("\n", -1)) {
			StringBuilder line = new StringBuilder();
			for (String word : para.split(" ")) {
				// A line breaks only when it already holds a word, so a single word wider than the
				// limit still gets a line of its own.
				if (line.length() > 0 && fm.stringWidth(line + " " + word) > MAX_TEXT_WIDTH) {
					lines.add(line.toString());
					line.setLength(0);
				}
				if (line.length() > 0)
					line.append(' ');
				line.append(word);
			}
			lines.add(line.toString());
		}
		return lines;
	}

	public static GraphFontSpec getDefaultNoteFont() {
		return DEFAULT_NOTE_FONT;
	}

	@Override
	public void drawLabel(Graphics2D g, boolean flag) {
		Rect2 f = frame();
		double y = f.yMin() + MARGIN;
		AWT.setColor(g, ColorRGB.BLACK);
		if (mNoteNumber > 0) {
			g.setFont(NOTE_NUMBER_FONT);
			y += g.getFontMetrics().getHeight();
			g.drawString(mNoteNumber + ".", (float) (f.xMin() + MARGIN), (float) (y - g.getFontMetrics().getDescent()));
		}
		g.setFont(mFont);
		FontMetrics fm = g.getFontMetrics();
		for (String line : mLines) {
			// Each line moves down by the height measured at construction, matching the frame; the
			// text sits descent above that line's bottom.
			y += mLineHeight;
			g.drawString(line, (float) (f.xMin() + MARGIN), (float) (y - fm.getDescent()));
		}
	}
}
