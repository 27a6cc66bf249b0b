package com.lorrerel.ui;

import com.lorrerel.ui.filedialog.RFileDialog;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.event.InputEvent;
import java.net.URI;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JSlider;
import javax.swing.plaf.basic.BasicSliderUI;

/**
 * Per-process platform singleton with the defaults for menus, titles, dialogs, file choosers and
 * URL launching. Subclasses override what differs on their system.
 */
public abstract class Platform {
	/**
	 * getPlatform returns null until installPlatform runs, and RMenu and RPopupMenu separators
	 * call it.
	 */
	private static Platform sPlatform;

	protected Platform() {
	}

	public static void installPlatform(Platform platform) {
		sPlatform = platform;
	}

	public static Platform getPlatform() {
		return sPlatform;
	}

	public abstract String getPlatformKey();

	public abstract String getPlatformName();

	public abstract String getExtendedPlatformName();

	/** Folder for settings files, or null when there is none. */
	public abstract String getSettingsDirectory();

	/** Keeps the modified marker of a document's windows in step with postings of that name. */
	public abstract void setDocumentModifiedNotification(String notificationName);

	/** Opens the URL in the system browser; failures are ignored. */
	public void launchURL(String url) {
		try {
			// Without desktop support or the BROWSE action nothing happens, and nothing is
			// printed.
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(new URI(url));
			}
		} catch (Exception e) {
			// A malformed URL and a browser launch failure both end here.
			System.err.println("Cannot open " + url + ": " + e);
		}
	}

	public String makeDocumentTitle(String title) {
		return title;
	}

	public boolean isLinux() {
		return false;
	}

	public boolean isWindows() {
		return false;
	}

	/** A slider UI for this platform, or null for the look and feel's own. */
	public BasicSliderUI createSliderUI(JSlider slider) {
		return null;
	}

	/**
	 * Adds the separator component directly. Calling menu.addSeparator here would come straight
	 * back.
	 */
	public void addSeparator(RMenu menu) {
		menu.add(new JPopupMenu.Separator());
	}

	public void addSeparator(RPopupMenu popupMenu) {
		popupMenu.add(new JPopupMenu.Separator());
	}

	/** Creates the window that carries the menu while no document window is shown; none by default. */
	public void createOffScreenWindow() {
	}

	/** Gives a window the menu that stays when no document is open; none by default. */
	protected void addPermanentMenu(JFrame frame) {
	}

	public boolean acceptLicenseInApp() {
		return true;
	}

	/**
	 * This is an extended modifier mask, meant for getModifiersEx, not getModifiers.
	 */
	public int getMarqueeKeyboardModifier() {
		return InputEvent.SHIFT_DOWN_MASK;
	}

	public String getAltModifierName() {
		return "Alt";
	}

	public boolean hasWindowsListInMenu() {
		return true;
	}

	public boolean useFileLocking() {
		return true;
	}

	public boolean isModifyNotificationUsed() {
		return false;
	}

	public String getDocumentModifiedIndicator() {
		return "";
	}

	/** How a subscriber logs in: 1 e-mail and password, 2 browser, 3 access code. */
	public int loginMethod() {
		return 1;
	}

	/**
	 * This is used as a regular expression, so a separator with a regex meaning must be escaped.
	 */
	public String getSeparatorAsRegEx() {
		return "/";
	}

	public boolean isApplicationNameInTitle() {
		return false;
	}

	public boolean canDisableControlAltShortcuts() {
		return false;
	}

	public boolean showSplashWindowAtStartup() {
		return true;
	}

	/** A frame to parent dialogs that have no window; null lets Swing use its shared one. */
	public JFrame createOffScreenDialogParent(ImageIcon defaultIcon) {
		return null;
	}

	/**
	 * initialValueIndex must be a valid index into options, or this throws.
	 */
	public int showOptionDialog(Component parent, Object message, String title, int optionType, int messageType,
			Icon icon, Object[] options, int initialValueIndex) {
		return JOptionPane.showOptionDialog(parent, message, title, optionType, messageType, icon, options,
				options[initialValueIndex]);
	}

	public boolean useShapeCaching() {
		return true;
	}

	/**
	 * The owner is not used here; it is given when the dialog is asked. A null directory keeps the
	 * chooser's default.
	 */
	public RFileDialog getFileSaver(JRootPane owner, String directory) {
		RFileDialog dialog = new RFileDialog(true);
		dialog.setDefaultPath(directory);
		return dialog;
	}

	public RFileDialog getFileOpener(JRootPane owner, String directory) {
		RFileDialog dialog = new RFileDialog(false);
		dialog.setDefaultPath(directory);
		return dialog;
	}
}
