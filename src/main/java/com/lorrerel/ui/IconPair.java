/*
 * Combines two icons side by side so they can be treated as one. The trail icon is optional, and
 * the lead icon must be non-null.
 */
package com.lorrerel.ui;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/** Paints a lead icon, a gap, then a trail icon, both centred vertically. */
public class IconPair implements Icon {
	private Icon mLead, mTrail;
	private final int mGap;

	public IconPair(Icon lead, int gap) {
		this(lead, null, gap);
	}

	public IconPair(Icon lead, Icon trail, int gap) {
		mLead = lead;
		mTrail = trail;
		mGap = gap;
	}

	public void setLeadIcon(Icon icon) {
		mLead = icon;
	}

	public void setTrailIcon(Icon icon) {
		mTrail = icon;
	}

	@Override
	public int getIconWidth() {
		// A lead 16 wide, a gap of 4 and a trail 10 wide give 30; with no trail the width is 16
		// and the gap is ignored.
		return mLead.getIconWidth() + (mTrail == null ? 0 : mGap + mTrail.getIconWidth());
	}

	@Override
	public int getIconHeight() {
		return Math.max(mLead.getIconHeight(), mTrail == null ? 0 : mTrail.getIconHeight());
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		int h = getIconHeight();
		// With a height of 16 and an icon 10 high, the icon is drawn 3 pixels down.
		mLead.paintIcon(c, g, x, y + (h - mLead.getIconHeight()) / 2);
		if (mTrail != null) {
			mTrail.paintIcon(c, g, x + mLead.getIconWidth() + mGap, y + (h - mTrail.getIconHeight()) / 2);
		}
	}
}
