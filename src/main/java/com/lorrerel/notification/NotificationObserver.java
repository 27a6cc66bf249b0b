/*
 * Callback that NotificationCenter invokes for each matching posted notification.
 */
package com.lorrerel.notification;

public interface NotificationObserver {
	void observeNotification(Notification notification);
}
