package com.lannetia.display;

import com.lorrerel.geom.Point2;
import com.lorrerel.ui.gesture.GestureManager;
import com.lorrerel.ui.gesture.handler.GestureHandler;

/**
 * A shape with active controls. The canvas asks it first when a press lands on it.
 */
public interface PressHandler {
	/**
	 * Returns the handler for a press on one of the shape's controls, else null. The location is in
	 * viewport coordinates; the two ints are the mouse button and the extended modifiers of the press.
	 */
	GestureHandler getPressHandler(GestureManager gestureManager, Point2 location, int button, int modifiers);
}
