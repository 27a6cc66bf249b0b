package com.lannetia.app.project;

/** How an entity's effort turns into duration when it has resources. */
public enum ResourceAssignment {
	/** The effort is shared by the resources: duration = effort / sum of units. */
	ASSIGN_FIXED_EFFORT("fixedeffort"),
	/** The effort is the duration, whatever the resources. */
	ASSIGN_FIXED_DURATION("fixedduration"),
	/** Each resource works the whole effort at its units: the smallest units set the duration. */
	ASSIGN_FIXED_UNITS("fixedunits");

	private final String attributeName;

	ResourceAssignment(String attributeName) {
		this.attributeName = attributeName;
	}

	public String toAttributeName() {
		return attributeName;
	}

	/** Accepts the attribute name or the constant's name; null for anything else. */
	public static ResourceAssignment fromAttributeName(String name) {
		// Matching is exact and case-sensitive, and null matches nothing.
		for (ResourceAssignment ra : values())
			if (ra.attributeName.equals(name) || ra.name().equals(name))
				return ra;
		return null;
	}
}
