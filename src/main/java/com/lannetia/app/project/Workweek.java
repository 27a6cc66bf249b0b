package com.lannetia.app.project;

import com.lorrerel.GenericObjectList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A working calendar: an ID (1 is the standard calendar), a name, the working weekdays as a bit
 * mask (Sunday 1, Monday 2 ... Saturday 64; 62 is Monday to Friday), hours per working day and
 * holidays, days off whatever their weekday.
 */
public class Workweek implements GenericObjectList.Storable {
	/**
	 * Bits 2+4+8+16+32 = 62, Monday to Friday.
	 */
	public static final int MONDAY_TO_FRIDAY = 62;
	private static final String TAG = "calendar";
	private final int calendarID;
	private String name;
	private int workdayMask;
	private double hoursPerDay;
	/**
	 * Holidays are kept as FLDate strings, so a day added twice is stored once and toElement
	 * writes them in sorted string order.
	 */
	private final TreeSet<String> holidays = new TreeSet<String>();

	public Workweek(int calendarID, int workdayMask, double hoursPerDay, Collection<FLDate> holidays, String name) {
		this.calendarID = calendarID;
		this.workdayMask = workdayMask;
		this.hoursPerDay = hoursPerDay;
		this.name = name;
		// Null holidays means none.
		if (holidays != null)
			for (FLDate d : holidays)
				this.holidays.add(d.toString());
	}

	/** Monday to Friday, 8 hours a day. */
	public Workweek(int calendarID, String name) {
		this(calendarID, MONDAY_TO_FRIDAY, 8, null, name);
	}

	public Workweek(int calendarID, String name, int workdayMask, double hoursPerDay) {
		this(calendarID, workdayMask, hoursPerDay, null, name);
	}

	public Workweek(Workweek source) {
		this(source.calendarID, source);
	}

	/** A copy under a new ID. */
	public Workweek(int calendarID, Workweek source) {
		// The holidays are copied after delegation, so the copy and the source never share a set.
		this(calendarID, source.workdayMask, source.hoursPerDay, null, source.name);
		holidays.addAll(source.holidays);
	}

	/** Reads the element toElement writes. */
	public Workweek(Element e) {
		// id, workdays and hours must be present and numeric, or parsing throws; name is optional.
		this(Integer.parseInt(e.getAttribute("id")), Integer.parseInt(e.getAttribute("workdays")),
			Double.parseDouble(e.getAttribute("hours")), null, e.hasAttribute("name") ? e.getAttribute("name") : null);
		// A missing or empty attribute splits into one empty string, which is skipped.
		for (String d : e.getAttribute("holidays").split(","))
			if (!d.isBlank())
				holidays.add(d);
	}

	@Override
	public Element toElement(Document doc) {
		Element e = doc.createElement(TAG);
		e.setAttribute("id", Integer.toString(calendarID));
		if (name != null)
			e.setAttribute("name", name);
		e.setAttribute("workdays", Integer.toString(workdayMask));
		e.setAttribute("hours", Double.toString(hoursPerDay));
		e.setAttribute("holidays", String.join(",", holidays));
		return e;
	}

	public int getCalendarID() {
		return calendarID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getWorkdayMask() {
		return workdayMask;
	}

	public void setWorkdayMask(int workdayMask) {
		this.workdayMask = workdayMask;
	}

	public double getHoursPerDay() {
		return hoursPerDay;
	}

	public void setHoursPerDay(double hoursPerDay) {
		this.hoursPerDay = hoursPerDay;
	}

	/** At least one minute, so that walking through working time always advances. */
	public int getHoursPerDayInSeconds() {
		// For example, 8 hours gives 28800 seconds and 0 hours gives 60.
		return Math.max(60, (int) Math.round(hoursPerDay * 3600));
	}

	public List<FLDate> getHolidays() {
		List<FLDate> result = new ArrayList<FLDate>();
		for (String d : holidays)
			result.add(new FLDate(d));
		return result;
	}

	public void setHoliday(FLDate day, boolean off) {
		if (off)
			holidays.add(day.toString());
		else
			holidays.remove(day.toString());
	}

	/** A mask without any weekday counts every day as a weekday, so scheduling always ends. */
	public boolean isWorkday(FLDate day) {
		// 127 holds all seven weekday bits, so a mask with none of them, such as 0 or 128, counts
		// every weekday.
		int mask = (workdayMask & 127) == 0 ? 127 : workdayMask;
		return (mask & day.weekdayMask()) != 0 && !holidays.contains(day.toString());
	}

	/** The first working day after day (or before it when step is -1). */
	public FLDate nextWorkday(FLDate day, int step) {
		FLDate d = day.plusDays(step);
		// The loop stops after 3660 steps, so a calendar whose every day is a holiday still
		// returns, then with a non-working day.
		for (int i = 0; i < 3660 && !isWorkday(d); i++)
			d = d.plusDays(step);
		return d;
	}
}
