package com.lorrerel.app.platform;

import com.lorrerel.app.AbstractApplication;
import com.lorrerel.app.AppRes;
import com.lorrerel.app.DocumentWindow;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.plaf.basic.BasicSliderUI;

public class WindowsPlatform extends ApplicationPlatform {
	ResourceBundle bndl = AppRes.r.getBundle();

	WindowsPlatform() {
	}

	@Override
	public boolean isWindows() {
		return true;
	}

	@Override
	public String getPlatformKey() {
		return "win";
	}

	@Override
	public String getPlatformName() {
		return "Windows";
	}

	@Override
	public String getSettingsDirectory() {
		boolean transferSettings = true;

		// Tries "<home>/.<AppName without spaces>Settings" first. If that cannot be created, it
		// tries the same name under USERPROFILE, and only then the relative "Settings" folder,
		// which also turns off transfer.
		File folder = new File(System.getProperty("user.home"));
		if (folder.exists()) {
			folder = new File(folder, "." + AbstractApplication.app().getApplicationName().replace(" ", "")
					+ "Settings");
			if (!folder.exists()) {
				folder.mkdir();
			}
			if (!folder.exists()) {
				folder = new File(System.getenv("USERPROFILE"));
				if (folder.exists()) {
					folder = new File(folder, "." + AbstractApplication.app().getApplicationName().replace(" ", "")
							+ "Settings");
					if (!folder.exists()) {
						folder.mkdir();
					}
					if (!folder.exists()) {
						folder = new File("Settings");
						if (!folder.exists()) {
							folder.mkdir();
						}
						transferSettings = false;
					}
				}
			}
		}

		// Plain files from the relative "Settings" folder are moved into the chosen folder.
		// Existing files there are never replaced.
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

	@Override
	public String getSeparatorAsRegEx() {
		// The Java literal holds two backslashes, which as a regular expression match one path
		// backslash.
		return "\\\\";
	}

	@Override
	public int getMarqueeKeyboardModifier() {
		return InputEvent.CTRL_DOWN_MASK;
	}

	@Override
	public String getAltModifierName() {
		return bndl.getString("app.alt.name.windows");
	}

	@Override
	public boolean isModifyNotificationUsed() {
		return true;
	}

	@Override
	public boolean acceptLicenseInApp() {
		return false;
	}

	@Override
	public boolean isApplicationNameInTitle() {
		return true;
	}

	@Override
	public String makeDocumentTitle(String documentPart) {
		StringBuilder sb = new StringBuilder();
		sb.append(documentPart);
		sb.append(" - ");
		sb.append(AbstractApplication.app().getApplicationName());
		return sb.toString();
	}

	@Override
	public boolean canDisableControlAltShortcuts() {
		return true;
	}

	@Override
	public boolean showSplashWindowAtStartup() {
		return false;
	}

	private final String indicator = "* ";

	@Override
	public String getDocumentModifiedIndicator() {
		return indicator;
	}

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

	@Override
	public String makeWindowTitleModified(DocumentWindow window, String title) {
		String s = makeDocumentTitle(title);
		if (window.isModified()) {
			s = indicator + s;
		}
		return s;
	}

	private static final int OFFSCREEN = -2222;

	@Override
	public JFrame createOffScreenDialogParent(ImageIcon defaultIcon) {
		JFrame frame = new JFrame();
		frame.setIconImage(defaultIcon.getImage());
		frame.setLocation(OFFSCREEN, OFFSCREEN);
		return frame;
	}

	@Override
	public void launchURL(String urlString) {
		super.launchURL(urlString);
	}

	/**
	 * Buttons are shown in reverse order, and the result is mapped back to the caller's index.
	 * With YES_NO and options {Yes, No}, the display is {No, Yes}; clicking Yes returns display
	 * index 1, and 1 - 1 = 0, which is Yes in the caller's array. With YES_NO_CANCEL, Cancel shown
	 * first at display index 0 becomes 2 - 0 = 2. CLOSED_OPTION passes through unchanged. Any
	 * other option type returns CANCEL_OPTION without showing a dialog. initialValueIndex indexes
	 * the caller's unreversed array.
	 */
	@Override
	public int showOptionDialog(Component parentComponent, Object message, String title, int optionType, int messageType,
			Icon icon, Object[] options, int initialValueIndex) {
		int selectedValue;

		Object[] rightOptions;
		Object initialValueObject;

		if (optionType == JOptionPane.YES_NO_OPTION) {
			rightOptions = new Object[] { options[1], options[0] };
			initialValueObject = options[initialValueIndex];
		} else if (optionType == JOptionPane.YES_NO_CANCEL_OPTION) {
			rightOptions = new Object[] { options[2], options[1], options[0] };
			initialValueObject = options[initialValueIndex];
		} else {
			return JOptionPane.CANCEL_OPTION;
		}

		selectedValue = JOptionPane.showOptionDialog(parentComponent, message, title, optionType, messageType, icon,
				rightOptions, initialValueObject);

		if (selectedValue != JOptionPane.CLOSED_OPTION) {
			if (optionType == JOptionPane.YES_NO_OPTION) {
				selectedValue = 1 - selectedValue;
			} else {
				selectedValue = 2 - selectedValue;
			}
		}

		return selectedValue;
	}

}
