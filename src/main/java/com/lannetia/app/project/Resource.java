/*
 * Holds one resource's fields and converts them to and from a "resource" XML element. The ID is
 * fixed once constructed while the other fields can be changed; the copy constructors either keep
 * the ID or give the copy a new one, and the Element constructor reads exactly the attributes
 * toElement writes.
 */
package com.lannetia.app.project;

import com.lorrerel.GenericObjectList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A project resource: ID, name, description, utilization in (0, 1] (the share of its time it
 * gives) and the ID of its calendar (1 = the standard calendar).
 */
public class Resource implements GenericObjectList.Storable {
	private static final String TAG = "resource";
	private final int resourceID;
	private String name;
	private String description;
	private double utilization;
	private int calendarID;

	public Resource(int resourceID, String name, String description, double utilization, int calendarID) {
		this.resourceID = resourceID;
		this.name = name;
		this.description = description;
		this.utilization = utilization;
		this.calendarID = calendarID;
	}

	public Resource(Resource source) {
		// Keeps the source's ID.
		this(source.resourceID, source);
	}

	/** A copy under a new ID. */
	public Resource(int resourceID, Resource source) {
		this(resourceID, source.name, source.description, source.utilization, source.calendarID);
	}

	/** Reads the element toElement writes. */
	public Resource(Element e) {
		// A missing id, utilization or calendar attribute reads as an empty string, which makes
		// parsing throw a NumberFormatException. A missing description stays null, matching
		// toElement, which omits a null description.
		this(Integer.parseInt(e.getAttribute("id")), e.getAttribute("name"),
			e.hasAttribute("description") ? e.getAttribute("description") : null,
			Double.parseDouble(e.getAttribute("utilization")), Integer.parseInt(e.getAttribute("calendar")));
	}

	@Override
	public Element toElement(Document doc) {
		Element e = doc.createElement(TAG);
		e.setAttribute("id", Integer.toString(resourceID));
		e.setAttribute("name", name);
		if (description != null)
			e.setAttribute("description", description);
		// Double.toString gives a form that parseDouble reads back exactly, for example 0.5 as
		// "0.5".
		e.setAttribute("utilization", Double.toString(utilization));
		e.setAttribute("calendar", Integer.toString(calendarID));
		return e;
	}

	public int getResourceID() {
		return resourceID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** The label of an entity's resource line. */
	public String getShortName() {
		// The same value as getName.
		return name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public double getUtilization() {
		return utilization;
	}

	public void setUtilization(double utilization) {
		this.utilization = utilization;
	}

	public int getCalendarID() {
		return calendarID;
	}

	public void setCalendarID(int calendarID) {
		// The ID is not checked against the document's calendars.
		this.calendarID = calendarID;
	}
}
