package com.lorrerel;

import java.awt.Font;
import java.awt.font.FontRenderContext;

public final class StringUtils {
	private static final String ELLIPSIS = "\u2026";

	private StringUtils() {
	}

	/**
	 * The text, cut and ended with an ellipsis so it fits maxWidth pixels; text that fits comes back
	 * unchanged.
	 */
	public static String truncateWithEllipsis(String text, Font font, FontRenderContext frc, int maxWidth) {
		if (text == null || width(text, font, frc) <= maxWidth) {
			return text;
		}
		// Binary search for the longest prefix that fits with the ellipsis; lo may end at 0,
		// giving the ellipsis alone.
		int lo = 0, hi = text.length();
		while (lo < hi) {
			// Rounds up so lo = mid always moves; rounding down would loop forever once hi = lo +
			// 1.
			int mid = (lo + hi + 1) / 2;
			if (width(text.substring(0, mid) + ELLIPSIS, font, frc) <= maxWidth) {
				lo = mid;
			} else {
				hi = mid - 1;
			}
		}
		return text.substring(0, lo) + ELLIPSIS;
	}

	private static double width(String s, Font font, FontRenderContext frc) {
		return font.getStringBounds(s, frc).getWidth();
	}

	/** HTML that a JLabel wraps at the given width in pixels. */
	public static String wrapWithHTML(String text, int width) {
		// Escaping & first keeps the entities added next from being escaped twice.
		String escaped = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return "<html><body style='width: " + width + "px'>" + escaped + "</body></html>";
	}
}
