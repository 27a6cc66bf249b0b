/*
 * Detects the host system from the "os.name" property and builds one platform object for it, with
 * ApplicationPlatform adding behaviour shared by the concrete platforms. install() may run only
 * once per process, because makePlatform() sets a static flag before detection and throws on any
 * later call. The platform makers are tried in a fixed order, and the first one whose prefix
 * matches wins. Anything unmatched gets UnknownPlatform. Instances also keep window titles in step
 * with a document's modified state, cache a descriptive system name and pull a session value out
 * of a URI query.
 */
package com.lorrerel.app.platform;

import com.lorrerel.app.AbstractApplication;
import com.lorrerel.app.DocumentController;
import com.lorrerel.app.DocumentWindow;
import com.lorrerel.app.RDocument;
import com.lorrerel.notification.NotificationCenter;
import com.lorrerel.ui.Platform;

import java.net.URI;

public abstract class ApplicationPlatform extends Platform {
	private static boolean installed = false;

	public static void install() {
		installPlatform(makePlatform());
	}

	private static Platform makePlatform() {
		// The flag is set before detection, so even a failing first attempt blocks a second
		// install.
		if (installed) {
			throw new RuntimeException("Reinstall of Platform not allowed.");
		}
		installed = true;
		// The order matters because the first maker whose case-sensitive prefix test passes is
		// used and the loop stops there.
		PlatformMaker[] platformMakers = { new WindowsMaker(),
				new MacintoshMaker(), new LinuxMaker() };
		String osName = System.getProperty("os.name");
		Platform platform = null;
		for (PlatformMaker platformMaker : platformMakers) {
			if (platformMaker.isCurrentPlatform(osName)) {
				platform = platformMaker.makePlatform(osName);
				break;
			}
		}
		// An os.name that starts with none of "Windows", "Mac" or "Linux" falls through to
		// UnknownPlatform.
		if (platform == null) {
			platform = new UnknownPlatform();
		}
		return platform;
	}

	public abstract static class PlatformMaker {
		public abstract boolean isCurrentPlatform(String osName);

		public abstract Platform makePlatform(String osName);
	}

	private static class WindowsMaker extends PlatformMaker {
		@Override
		public boolean isCurrentPlatform(String osName) {
			return osName.startsWith("Windows");
		}

		@Override
		public Platform makePlatform(String osName) {
			return new WindowsPlatform();
		}
	}

	private static class MacintoshMaker extends PlatformMaker {
		@Override
		public boolean isCurrentPlatform(String osName) {
			return osName.startsWith("Mac");
		}

		@Override
		public Platform makePlatform(String osName) {
			return new MacintoshPlatform();
		}
	}

	private static class LinuxMaker extends PlatformMaker {
		@Override
		public boolean isCurrentPlatform(String osName) {
			return osName.startsWith("Linux");
		}

		@Override
		public Platform makePlatform(String osName) {
			return new LinuxPlatform();
		}
	}

	private static class UnknownPlatform extends ApplicationPlatform {
		@Override
		public String getPlatformKey() {
			return "unknown";
		}

		@Override
		public String getPlatformName() {
			return "Unknown";
		}

		@Override
		public String getSettingsDirectory() {
			// No settings directory is reported for an unrecognised system.
			return null;
		}

		/**
		 * Intentionally empty: URLs are not opened on an unrecognised system.
		 */
		@Override
		public void launchURL(String urlString) {
		}
	}

	public final static int IE = 0;
	public final static int Netscape = 1;

	private String sExtendedPlatformName;

	/**
	 * Each time the named notification fires for a document, every window of that document's
	 * controller is refreshed through showWindowModified. A document without a controller is
	 * skipped.
	 */
	@Override
	public void setDocumentModifiedNotification(String notificationName) {
		NotificationCenter.defaultCenter().addObserver(notification -> {
			RDocument doc = (RDocument) notification.object();
			assert doc != null;
			DocumentController dc = doc.documentController();
			if (dc == null) {
				return;
			}
			for (DocumentWindow<?, ?, ?, ?> window : dc.documentWindowsIterable()) {
				showWindowModified(window);
			}
		}, notificationName, null, true);
	}

	/**
	 * Shows the modification state of the window. The default does nothing.
	 */
	protected void showWindowModified(DocumentWindow<?, ?, ?, ?> window) {
	}

	/**
	 * Generate document title with indicator of modifications.
	 * 
	 * @param title
	 *            title without indicator of modifications
	 */
	public String makeWindowTitleModified(DocumentWindow<?, ?, ?, ?> window, String title) {
		return makeDocumentTitle(title);
	}

	@Override
	public String getExtendedPlatformName() {
		// The name is built on first call and cached per instance. It is the platform name
		// followed by os.version and os.arch, each preceded by a space and only if non-empty, for
		// example "Linux" + " " + version + " " + arch.
		if (sExtendedPlatformName == null) {
			StringBuilder sb = new StringBuilder(getPlatformName());
			String os_version = System.getProperty("os.version");
			if (os_version != null && os_version.length() > 0) {
				sb.append(" ");
				sb.append(os_version);
			}
			String os_arch = System.getProperty("os.arch");
			if (os_arch != null && os_arch.length() > 0) {
				sb.append(" ");
				sb.append(os_arch);
			}
			sExtendedPlatformName = sb.toString();
		}
		return sExtendedPlatformName;
	}

	/**
	 * Handles a query such as "a=1&session=abc": it splits into "a=1" and "session=abc", and the
	 * second pair hands "abc" to the application. Only the first "session" pair is used, and pairs
	 * without a value are ignored.
	 */
	public void handleSessionURI(URI uri) {
		String query = uri.getQuery();
		if (query != null && query.length() > 0) {
			String[] nvs = query.split("&");
			for (String nv : nvs) {
				String[] words = nv.split("=");
				if (words.length > 1) {
					if (words[0].equals("session")) {
						AbstractApplication.app().processBase64Session(words[1]);
						break;
					}
				}
			}
		}
	}
}
