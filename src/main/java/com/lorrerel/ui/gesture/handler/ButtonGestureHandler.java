package com.lorrerel.ui.gesture.handler;

import com.lorrerel.geom.Point2;
import com.lorrerel.geom.Rect2;
import com.lorrerel.ui.gesture.GestureManager;

/**
 * A press on a button area: buttonDown on press, buttonUp on release, and buttonAction when the
 * release is inside the view frame. The two ints given at construction are passed back to each
 * hook. A bare instance only consumes the press.
 */
public class ButtonGestureHandler extends GestureHandler {
	private final Rect2 mViewFrame;
	private final int mA;
	private final int mB;
	private Point2 mLast;

	public ButtonGestureHandler(GestureManager manager, Rect2 viewFrame, int a, int b) {
		mViewFrame = viewFrame;
		mA = a;
		mB = b;
	}

	@Override
	public void pressed(Point2 location) {
		mLast = location;
		buttonDown(location, mA, mB);
	}

	@Override
	public void dragged(Point2 location) {
		mLast = location;
	}

	@Override
	public void released(Point2 location) {
		buttonUp(location, mA, mB);
		// buttonUp always comes first. buttonAction follows only when the release lands in the
		// frame, in the same coordinates.
		if (mViewFrame.contains(location))
			buttonAction(mA, mB);
	}

	@Override
	public void cancelled() {
		// A cancel ends at the last press or drag point, with buttonUp and no action.
		buttonUp(mLast, mA, mB);
	}

	protected void buttonDown(Point2 location, int a, int b) {
	}

	protected void buttonUp(Point2 location, int a, int b) {
	}

	protected void buttonAction(int a, int b) {
	}
}
