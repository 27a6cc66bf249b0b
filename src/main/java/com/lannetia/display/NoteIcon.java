/*
 * Static helpers for a rounded note badge: frame gives its size at the origin for the caller to
 * position, and draw fills and outlines it, then writes the number or three lines.
 */
package com.lannetia.display;

import com.lorrerel.geom.Rect2;
import com.lorrerel.graphics.AWT;
import com.lorrerel.graphics.ColorRGB;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;

/**
 * The numbered note badge drawn at the bottom-right corner of an element. Number 0 draws the badge
 * without a number.
 */
public class NoteIcon {
	public static final Font NOTE_NUMBER_FONT = new Font(Font.SANS_SERIF, Font.BOLD, 9);
	private static final ColorRGB FILL = new ColorRGB(1.0, 0.93, 0.55);
	private static final ColorRGB OUTLINE = new ColorRGB(0.55, 0.45, 0.1);
	private static final double SIZE = 14.0;
	private static final double DIGIT_WIDTH = 6.0;

	private NoteIcon() {
	}

	/** The icon's size for that number, at the origin. */
	public static Rect2 frame(Integer noteNumber) {
		// Width grows by 6 per digit after the first: 123 gives 14 + 6 × 2 = 26, while null or a
		// number ≤ 0 gives 14.
		int digits = noteNumber == null || noteNumber <= 0 ? 1 : Integer.toString(noteNumber).length();
		return new Rect2(0, 0, SIZE + DIGIT_WIDTH * (digits - 1), SIZE);
	}

	public static void draw(Graphics2D g, Rect2 frame, Integer noteNumber) {
		int x = (int) Math.round(frame.xMin()), y = (int) Math.round(frame.yMin());
		// One pixel smaller, so the outline stays inside the frame.
		int w = (int) Math.round(frame.width()) - 1, h = (int) Math.round(frame.height()) - 1;
		AWT.setColor(g, FILL);
		g.fillRoundRect(x, y, w, h, 5, 5);
		AWT.setColor(g, OUTLINE);
		g.drawRoundRect(x, y, w, h, 5, 5);
		// Only a positive number is written, centred in the same way as the junctor label.
		if (noteNumber != null && noteNumber > 0) {
			String s = noteNumber.toString();
			g.setFont(NOTE_NUMBER_FONT);
			FontMetrics fm = g.getFontMetrics();
			g.drawString(s, (float) (frame.xCenter() - fm.stringWidth(s) / 2.0),
					(float) (frame.yCenter() + (fm.getAscent() - fm.getDescent()) / 2.0));
		} else {
			// Without a number, three lines inset 3 pixels at y + 3, y + 6 and y + 9.
			for (int i = 1; i <= 3; i++)
				g.drawLine(x + 3, y + 3 * i, x + w - 3, y + 3 * i);
		}
	}
}
