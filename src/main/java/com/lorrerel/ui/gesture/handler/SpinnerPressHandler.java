package com.lorrerel.ui.gesture.handler;

import com.lorrerel.geom.Point2;
import com.lorrerel.geom.Rect2;
import com.lorrerel.shape.widget.Spinner;
import com.lorrerel.ui.gesture.GestureManager;

/**
 * Drag to adjust a spinner: moving right or up raises the value, left or down lowers it, five
 * spinner heights of travel spanning the range; the value is clamped to [min, max] and snapped to
 * the quantum. begin on press; setOutputValue and spinnerNeedsRedraw on each change; commit on a
 * release that changed the value, else rollback (also on cancel).
 */
public abstract class SpinnerPressHandler extends GestureHandler {
	private final Point2 mStart;
	private final Spinner mSpinner;
	private final Rect2 mViewFrame;
	private final double mMin;
	private final double mMax;
	private final double mQuantum;
	private double mStartValue;
	private double mValue;

	public SpinnerPressHandler(GestureManager manager, Point2 startPoint, int clickCount, Spinner spinner, Rect2 viewFrame, double min, double max, double quantum) {
		mStart = startPoint;
		mSpinner = spinner;
		mViewFrame = viewFrame;
		mMin = min;
		mMax = max;
		mQuantum = quantum;
	}

	@Override
	public void pressed(Point2 location) {
		// The start value is read at the press, not at construction.
		mStartValue = mValue = mSpinner.getValue();
		begin();
	}

	@Override
	public void dragged(Point2 location) {
		// Screen y grows downward, so moving up adds to the value. Example: height 20, range 0 to
		// 100, 25 px right gives +25.
		double v = mStartValue + (location.x - mStart.x - (location.y - mStart.y)) / (5 * mViewFrame.height()) * (mMax - mMin);
		// Snapping counts from min, so min 1 and quantum 2 give 1, 3, 5. The clamp comes after
		// snapping, so a max off that grid is still reached.
		v = Math.min(mMax, Math.max(mMin, mMin + Math.round((v - mMin) / mQuantum) * mQuantum));
		// Moves within one step send nothing.
		if (v != mValue) {
			mValue = v;
			mSpinner.setValue(v);
			setOutputValue(v);
			spinnerNeedsRedraw();
		}
	}

	@Override
	public void released(Point2 location) {
		// The release point is applied as a final drag, so a press and release with no drag still
		// counts.
		dragged(location);
		if (mValue != mStartValue)
			commit();
		else
			rollback();
	}

	@Override
	public void cancelled() {
		// The spinner goes back to its value at the press before rollback.
		mSpinner.setValue(mStartValue);
		spinnerNeedsRedraw();
		rollback();
	}

	protected abstract void begin();

	protected abstract void spinnerNeedsRedraw();

	protected abstract void setOutputValue(double value);

	protected abstract void rollback();

	protected abstract void commit();
}
