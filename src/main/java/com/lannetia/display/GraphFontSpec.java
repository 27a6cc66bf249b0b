package com.lannetia.display;

import java.awt.Font;
import java.util.Objects;

/**
 * Immutable font description of diagram text. A size of 0 means the size is chosen automatically
 * (entity titles).
 */
public class GraphFontSpec {
	public final String family;
	public final int style;
	public final int size;

	public GraphFontSpec(String family, int style, int size) {
		this.family = family;
		this.style = style;
		this.size = size;
	}

	public Font generateFont() {
		return new Font(family, style, size);
	}

	/** Uses defaultSize when this spec's size is automatic (0). */
	public Font generateFont(int defaultSize) {
		// A size of 0 takes defaultSize, e.g. 12 points for a default of 12. Any other size
		// ignores the default.
		return new Font(family, style, size != 0 ? size : defaultSize);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof GraphFontSpec))
			return false;
		GraphFontSpec s = (GraphFontSpec) o;
		// Family is compared null-safely; style and size by value.
		return style == s.style && size == s.size && Objects.equals(family, s.family);
	}

	@Override
	public int hashCode() {
		return Objects.hash(family, style, size);
	}

	@Override
	public String toString() {
		return family + "," + style + "," + size;
	}
}
