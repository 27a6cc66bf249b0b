/*
 * Supplies the macOS answers to the platform questions: the key and display name, a settings
 * folder under Library/Application Support named after the running application, Command (meta) as
 * the marquee modifier, Option as the Alt name, and the window's modified state set as a root-pane
 * client property.
 */
package com.lorrerel.app.platform;

import com.lorrerel.app.AbstractApplication;
import com.lorrerel.app.DocumentWindow;

import java.awt.event.InputEvent;
import java.io.File;

/**
 * macOS: settings live in the user's Application Support folder and the modified state shows as
 * the window's close-button dot.
 */
public class MacintoshPlatform extends ApplicationPlatform {
	MacintoshPlatform() {
	}

	@Override
	public String getPlatformKey() {
		return "mac";
	}

	@Override
	public String getPlatformName() {
		return "Mac OS X";
	}

	@Override
	public String getSettingsDirectory() {
		File folder = new File(System.getProperty("user.home"), "Library/Application Support/"
				+ AbstractApplication.app().getApplicationName());
		// Creates the folder and any missing parents on every call; nothing changes when it
		// already exists.
		folder.mkdirs();
		return folder.getAbsolutePath();
	}

	@Override
	public int getMarqueeKeyboardModifier() {
		return InputEvent.META_DOWN_MASK;
	}

	@Override
	public String getAltModifierName() {
		return "Option";
	}

	@Override
	public boolean isModifyNotificationUsed() {
		return true;
	}

	@Override
	protected void showWindowModified(DocumentWindow<?, ?, ?, ?> window) {
		window.getFrame().getRootPane().putClientProperty("Window.documentModified", window.isModified());
	}
}
