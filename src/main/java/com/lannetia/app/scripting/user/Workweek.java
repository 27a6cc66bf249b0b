package com.lannetia.app.scripting.user;

/**
 * A script's copy of a calendar; changes reach the document through Document.updateCalendar.
 */
public class Workweek extends com.lannetia.app.project.Workweek {
	/**
	 * A copy, so edits stay here until passed to Document.updateCalendar.
	 */
	public Workweek(com.lannetia.app.project.Workweek source) {
		super(source);
	}
}
