package com.lannetia.app.scripting.user;

import com.lannetia.app.project.FLDate;

/** A calendar day for scripts; month 1 to 12. */
public class Date extends FLDate {
	public Date(int year, int month, int day) {
		super(year, month, day);
	}

	/**
	 * Copies the source day into a type scripts can use.
	 */
	public Date(FLDate source) {
		super(source);
	}
}
