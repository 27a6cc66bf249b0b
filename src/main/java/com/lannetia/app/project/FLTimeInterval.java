package com.lannetia.app.project;

/**
 * A count of working seconds, used both as a duration (effort) and as a time of day, where 0 is
 * the start of the working day and Workweek.getHoursPerDayInSeconds() its end.
 */
public class FLTimeInterval {
	private final int seconds;

	public FLTimeInterval(int seconds) {
		this.seconds = seconds;
	}

	/** Parses the form that toString() writes: the number of seconds. */
	public FLTimeInterval(String seconds) {
		this(Integer.parseInt(seconds.trim()));
	}

	/**
	 * Converts calendar seconds, a day being 24 hours, to working seconds of days of hoursPerDay
	 * hours: at 8 hours a day, 86400 seconds become 28800.
	 */
	public static FLTimeInterval fromSeconds(double seconds, int hoursPerDay) {
		// The result is rounded to whole seconds: 43200 s at 6 hours a day gives 10800.
		return new FLTimeInterval((int) Math.round(seconds * hoursPerDay / 24));
	}

	/** The inverse of fromSeconds: calendar seconds. */
	public double toTimeInterval(int hoursPerDay) {
		// After the rounding in fromSeconds, this is not always exact. At 0 hours a day it gives
		// Infinity, or NaN for 0 seconds.
		return seconds * 24.0 / hoursPerDay;
	}

	public int toSeconds() {
		return seconds;
	}

	/** Hours. */
	public double toDouble() {
		// 5400 seconds give 1.5.
		return seconds / 3600.0;
	}

	public boolean isEarlierThan(FLTimeInterval other) {
		// Against null, both comparisons are false.
		return other != null && seconds < other.seconds;
	}

	public boolean isLaterThan(FLTimeInterval other) {
		return other != null && seconds > other.seconds;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof FLTimeInterval && ((FLTimeInterval) o).seconds == seconds;
	}

	@Override
	public int hashCode() {
		return seconds;
	}

	@Override
	public String toString() {
		return Integer.toString(seconds);
	}
}
