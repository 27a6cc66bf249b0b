package com.lannetia.display;

import com.lorrerel.geom.Point2;

/**
 * A shape with an area that shows a tooltip on hover.
 */
public interface ToolTipVisualImpl {
	/** True when the user-space point is over the tooltip area. */
	boolean overToolTipVisual(Point2 point);

	/**
	 * The text shown while overToolTipVisual is true for the hover point.
	 */
	String toolTipForVisual();
}
