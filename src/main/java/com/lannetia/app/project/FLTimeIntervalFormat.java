package com.lannetia.app.project;

import java.text.NumberFormat;

/** Formats FLTimeInterval seconds as a clock time or as a duration in days or hours. */
public class FLTimeIntervalFormat {
	/** The clock hour at which working time 0 falls. */
	public static final int DAY_START_HOUR = 9;
	private final boolean twelveHour;
	private final NumberFormat number = NumberFormat.getNumberInstance();

	/** clockHours is 12 or 24; fractionDigits is the most digits a duration shows after the point. */
	public FLTimeIntervalFormat(int clockHours, int fractionDigits) {
		twelveHour = clockHours == 12;
		number.setMaximumFractionDigits(fractionDigits);
	}

	/** A time of day, e.g. "1:30 PM" for 4.5 working hours. */
	public String format(int seconds) {
		// Working time 0 is 9:00. 16200 s (4.5 h) gives 810 minutes, which is 13:30. Leftover
		// seconds are dropped.
		int minutes = (DAY_START_HOUR * 3600 + seconds) / 60;
		// The clock wraps at 24 hours, so times past 15 working hours show early-morning hours.
		int h = minutes / 60 % 24, m = minutes % 60;
		if (!twelveHour)
			return String.format("%d:%02d", h, m);
		// Hours 0 and 12 show as 12: minute 30 of hour 0 is "12:30 AM".
		return String.format("%d:%02d %s", h % 12 == 0 ? 12 : h % 12, m, h < 12 ? "AM" : "PM");
	}

	/** A duration: days of hoursPerDay hours from one day up, e.g. "1.5 d", else hours, e.g. "4 h". */
	public String format(int seconds, double hoursPerDay) {
		double hours = seconds / 3600.0;
		// At 0 or fewer hours a day the result is always in hours. At 8 hours a day, 43200 s (12
		// h) gives "1.5 d".
		if (hoursPerDay > 0 && hours >= hoursPerDay)
			return number.format(hours / hoursPerDay) + " d";
		return number.format(hours) + " h";
	}
}
