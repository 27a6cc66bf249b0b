package com.lorrerel.notification;

/** A named message with the object it concerns. */
public class Notification {
	private final String mName;
	private final Object mObject;

	public Notification(String name, Object object) {
		mName = name;
		// NotificationCenter matches this object by identity, not equals.
		mObject = object;
	}

	public String name() {
		return mName;
	}

	public Object object() {
		return mObject;
	}
}
