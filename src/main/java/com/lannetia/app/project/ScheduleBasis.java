package com.lannetia.app.project;

/** START_DATE schedules forward from the project start, END_DATE backward from its end. */
public enum ScheduleBasis {
	START_DATE("startdate"), END_DATE("enddate");

	private final String attributeName;

	ScheduleBasis(String attributeName) {
		this.attributeName = attributeName;
	}

	public String toAttributeName() {
		return attributeName;
	}

	/** Accepts the attribute name or the constant's name; anything else gives START_DATE. */
	public static ScheduleBasis fromAttributeName(String name) {
		// Matching is case-sensitive; null or unknown text gives START_DATE.
		return END_DATE.attributeName.equals(name) || END_DATE.name().equals(name) ? END_DATE : START_DATE;
	}
}
