package com.lannetia.app.project;

import java.time.LocalDate;
import java.time.ZoneId;

/**
 * A calendar day without a time of day (times are separate FLTimeIntervals). Months count from 1.
 * Equality is by value, whatever the subclass.
 */
public class FLDate {
	private final LocalDate day;

	/** Today. */
	public FLDate() {
		this(LocalDate.now());
	}

	public FLDate(int year, int month, int day) {
		this(LocalDate.of(year, month, day));
	}

	public FLDate(LocalDate day) {
		this.day = day;
	}

	/** Parses the ISO form that toString() writes, e.g. "2026-03-02". */
	public FLDate(String iso) {
		// Text that is not an ISO date throws DateTimeParseException.
		this(LocalDate.parse(iso.trim()));
	}

	public FLDate(FLDate source) {
		this(source.day);
	}

	public static FLDate distantPast() {
		// The first day of year 1 serves as the earliest date.
		return new FLDate(1, 1, 1);
	}

	public LocalDate localDate() {
		return day;
	}

	/** Midnight of this day in the default time zone. */
	public java.util.Date date() {
		// The instant depends on the default time zone, so one FLDate can give different Dates on
		// different machines.
		return java.util.Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
	}

	public FLDate plusDays(int days) {
		return new FLDate(day.plusDays(days));
	}

	/** This day's bit in a Workweek mask: Sunday 1, Monday 2 ... Saturday 64. */
	public int weekdayMask() {
		// getValue runs from Monday 1 to Sunday 7, and modulo 7 makes Sunday 0.
		return 1 << (day.getDayOfWeek().getValue() % 7);
	}

	/** False when other is null; likewise the other comparisons. */
	public boolean isEarlierThanDate(FLDate other) {
		// Against null, every comparison is false, so a null date is neither earlier, later nor
		// equal.
		return other != null && day.isBefore(other.day);
	}

	public boolean isLaterThanDate(FLDate other) {
		return other != null && day.isAfter(other.day);
	}

	public boolean isEqualToDate(FLDate other) {
		return other != null && day.equals(other.day);
	}

	@Override
	public boolean equals(Object o) {
		// instanceof admits subclasses, so two dates on the same day are equal whatever their
		// class. hashCode agrees.
		return o instanceof FLDate && isEqualToDate((FLDate) o);
	}

	@Override
	public int hashCode() {
		return day.hashCode();
	}

	@Override
	public String toString() {
		return day.toString();
	}
}
