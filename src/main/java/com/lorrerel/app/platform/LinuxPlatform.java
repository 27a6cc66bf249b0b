/*
 * Linux platform settings. It locates or creates a per-user settings folder and moves older
 * settings into it. It uses its own menu separator and, on Linux, marks modified documents with a
 * "* " title prefix. It also keeps a hidden undecorated frame at a far off-screen position that
 * carries the permanent menu. That frame is shown whenever no other application window is visible.
 */
package com.lorrerel.app.platform;

import com.lorrerel.app.AbstractApplication;
import com.lorrerel.app.AppRes;
import com.lorrerel.app.DocumentWindow;
import com.lorrerel.notification.Notification;
import com.lorrerel.notification.NotificationCenter;
import com.lorrerel.notification.NotificationObserver;
import com.lorrerel.ui.RMenu;
import com.lorrerel.ui.RPopupMenu;

import java.awt.Dimension;
import java.awt.event.InputEvent;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.JFrame;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.WindowConstants;
import javax.swing.plaf.basic.BasicSliderUI;

public class LinuxPlatform extends ApplicationPlatform {
	/**
	 * Localised strings, such as the Alt key label, come from this bundle.
	 */
	ResourceBundle bndl = AppRes.r.getBundle();

	public static final String WINDOW_MODIFIED = "windowModified";

	LinuxPlatform() {
	}

	@Override
	public boolean isLinux() {
		return true;
	}

	@Override
	public String getPlatformKey() {
		return "linux";
	}

	@Override
	public String getPlatformName() {
		return "Linux";
	}

	@Override
	public String getSettingsDirectory() {
		boolean transferSettings = true;

		// For an application named "My App" the folder is "<home>/.MyAppSettings". If it cannot be
		// created, a relative "Settings" folder in the working directory is used instead and no
		// transfer happens. If the home directory itself does not exist, folder stays the home
		// path.
		File folder = new File(System.getProperty("user.home"));
		if (folder.exists()) {
			folder = new File(folder, "." + AbstractApplication.app().getApplicationName().replace(" ", "")
					+ "Settings");
			if (!folder.exists()) {
				folder.mkdir();
			}
			if (!folder.exists()) {
				transferSettings = false;
				folder = new File("Settings");
				if (!folder.exists()) {
					folder.mkdir();
				}
			}
		}

		// Moves plain files from the relative "Settings" folder into the chosen folder. A file
		// already present at the destination is left in place and not overwritten, and subfolders
		// are not moved.
		if (transferSettings) {
			File oldFolder = new File("Settings");
			if (oldFolder.exists()) {
				for (File oldSetting : oldFolder.listFiles()) {
					if (oldSetting.isFile()) {
						File newSetting = new File(folder, oldSetting.getName());
						if (!newSetting.exists()) {
							oldSetting.renameTo(newSetting);
						}
					}
				}
			}
		}

		return folder.getAbsolutePath();
	}

	@Override
	public BasicSliderUI createSliderUI(JSlider slider) {
		return null;
	}

	/**
	 * A separator whose preferred height is fixed at 4 pixels, while keeping the default width.
	 */
	private static class AlternateSeparator extends JSeparator {
		@Override
		public Dimension getPreferredSize() {
			Dimension s = super.getPreferredSize();
			s.height = 4;
			return s;
		}
	}

	@Override
	public void addSeparator(RMenu menu) {
		menu.add(new AlternateSeparator());
	}

	@Override
	public void addSeparator(RPopupMenu popupMenu) {
		popupMenu.add(new AlternateSeparator());
	}

	private JFrame mOffScreenWindow;
	public static final int OFFSCREEN = -2220;

	/**
	 * The frame cannot be closed by the user and has no decorations. It carries the permanent
	 * menu, so the menu stays available while no document window is open.
	 */
	@Override
	public void createOffScreenWindow() {
		mOffScreenWindow = new JFrame("");
		mOffScreenWindow.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		mOffScreenWindow.setUndecorated(true);
		addPermanentMenu(mOffScreenWindow);
		mOffScreenWindow.setLocation(OFFSCREEN, OFFSCREEN);
		mOffScreenWindow.setVisible(true);

		// Keep the off-screen window visible only while no other window is shown
		NotificationObserver ob = new NotificationObserver() {
			@Override
			public void observeNotification(Notification notification) {
				// When the window count drops to zero, the frame is reshown and moved back
				// off-screen. Any other count hides it.
				if (AbstractApplication.app().getVisibleWindowCount() == 0) {
					mOffScreenWindow.setVisible(true);
					mOffScreenWindow.setLocation(OFFSCREEN, OFFSCREEN);
				} else {
					mOffScreenWindow.setVisible(false);
				}
			}
		};
		NotificationCenter.defaultCenter().addObserver(ob, "VisibleWindowCountChanged", null,
				true);
	}

	@Override
	public boolean acceptLicenseInApp() {
		return false;
	}

	@Override
	public int getMarqueeKeyboardModifier() {
		return InputEvent.CTRL_DOWN_MASK;
	}

	@Override
	public String getAltModifierName() {
		return bndl.getString("app.alt.name.linux");
	}

	@Override
	public void launchURL(String urlString) {
		super.launchURL(urlString);
	}

	@Override
	public boolean hasWindowsListInMenu() {
		return false;
	}

	@Override
	public boolean useFileLocking() {
		return false;
	}

	@Override
	public boolean isModifyNotificationUsed() {
		return true;
	}

	private final String indicator = "* ";

	@Override
	public String getDocumentModifiedIndicator() {
		return indicator;
	}

	/**
	 * Adding or removing the prefix is idempotent. A modified "Doc" becomes "* Doc" once, repeated
	 * calls leave it unchanged, and when the document is no longer modified the title returns to
	 * "Doc".
	 */
	@Override
	protected void showWindowModified(DocumentWindow<?, ?, ?, ?> window) {
		JFrame frame = window.getFrame();
		String title = frame.getTitle();
		if (window.isModified()) {
			if (!title.startsWith(indicator)) {
				frame.setTitle(indicator + title);
			}
		} else {
			if (title.startsWith(indicator)) {
				frame.setTitle(title.substring(indicator.length()));
			}
		}
	}

	/**
	 * Unlike the base version, the indicator is added in front of the platform document title when
	 * the window is modified.
	 */
	@Override
	public String makeWindowTitleModified(DocumentWindow window, String title) {
		String s = makeDocumentTitle(title);
		if (window.isModified()) {
			s = indicator + s;
		}
		return s;
	}

	@Override
	public int loginMethod() {
		return 3;
	}

}
