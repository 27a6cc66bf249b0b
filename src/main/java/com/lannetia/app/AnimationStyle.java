package com.lannetia.app;

/**
 * How animations are timed: a fixed frame rate, or a fixed total time.
 */
public enum AnimationStyle {
	/**
	 * Declaration order fixes the ordinal of each constant; reordering changes ordinal().
	 */
	FixedFrameRate, FixedTime
}
