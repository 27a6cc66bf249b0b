package com.lorrerel.ui.gesture;

import com.lorrerel.geom.Point2;
import com.lorrerel.ui.gesture.handler.GestureHandler;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Routes the mouse events of one press-drag-release gesture to the handler the press produced.
 * A component adds it as mouse and mouse-motion listener; on a press it asks the shape under the
 * pointer for a handler (passing the event's button and extended modifiers) and hands it to
 * {@link #begin}. Points are in the component's coordinates.
 */
public class GestureManager extends MouseAdapter {
	private GestureHandler mHandler;

	/** Starts a gesture with the handler; returns false, starting nothing, for null. */
	public boolean begin(GestureHandler handler, MouseEvent e) {
		// Any gesture in progress is cancelled before the new handler gets its press.
		cancel();
		mHandler = handler;
		if (handler != null)
			handler.pressed(point(e));
		return handler != null;
	}

	public boolean isActive() {
		return mHandler != null;
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		if (mHandler != null)
			mHandler.dragged(point(e));
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		// The handler is cleared before the call, so released cannot be followed by cancelled, and
		// a new gesture begun from it survives.
		GestureHandler h = mHandler;
		mHandler = null;
		if (h != null)
			h.released(point(e));
	}

	/** Abandons the gesture in progress (e.g. on Escape). */
	public void cancel() {
		// Cleared first, so cancelled runs at most once per gesture.
		GestureHandler h = mHandler;
		mHandler = null;
		if (h != null)
			h.cancelled();
	}

	private static Point2 point(MouseEvent e) {
		return new Point2(e.getX(), e.getY());
	}
}
