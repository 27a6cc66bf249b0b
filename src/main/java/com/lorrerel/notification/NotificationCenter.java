package com.lorrerel.notification;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

/**
 * In-process publish/subscribe bus keyed by notification name.
 */
public class NotificationCenter {
	private static final NotificationCenter sDefault = new NotificationCenter();

	private static class Registration {
		final NotificationObserver observer;
		final String name;
		final Object object;
		final boolean onEventThread;

		Registration(NotificationObserver observer, String name, Object object, boolean onEventThread) {
			this.observer = observer;
			this.name = name;
			this.object = object;
			this.onEventThread = onEventThread;
		}
	}

	/**
	 * Posting iterates a snapshot, so observers may add or remove registrations during delivery.
	 * One removed mid-post still gets that notification.
	 */
	private final List<Registration> mRegistrations = new CopyOnWriteArrayList<>();

	public static NotificationCenter defaultCenter() {
		return sDefault;
	}

	/**
	 * Observes notifications of that name (null: every name) from that object (null: any sender).
	 * With onEventThread, a notification posted off the event thread is delivered later on it.
	 */
	public void addObserver(NotificationObserver observer, String name, Object object, boolean onEventThread) {
		// Adding the same observer twice delivers each notification to it twice.
		mRegistrations.add(new Registration(observer, name, object, onEventThread));
	}

	/** Removes every registration of the observer. */
	public void removeObserver(NotificationObserver observer) {
		// Matched by identity, so an equal but distinct observer is kept.
		mRegistrations.removeIf(r -> r.observer == observer);
	}

	public void postNotification(Notification notification) {
		for (Registration r : mRegistrations) {
			// Names match by equals; the sender matches by identity.
			if ((r.name == null || r.name.equals(notification.name()))
					&& (r.object == null || r.object == notification.object())) {
				// Only this delivery is deferred. Other registrations still run at once on the
				// posting thread, so the order across observers can change.
				if (r.onEventThread && !SwingUtilities.isEventDispatchThread()) {
					SwingUtilities.invokeLater(() -> r.observer.observeNotification(notification));
				} else {
					r.observer.observeNotification(notification);
				}
			}
		}
	}
}
