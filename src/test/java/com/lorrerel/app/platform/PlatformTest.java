/*
 * Tests how ApplicationPlatform picks a Platform from os.name, where LinuxPlatform keeps its
 * settings folder, and how WindowsPlatform lays out option dialogs. The tests change os.name,
 * user.home and the installed platform, so setUp records them and restore puts them back after
 * each test. setUp also clears the one-shot installed flag so that install can run inside a test,
 * and installFor forces a fresh install for a given system name. The dialog test needs a display
 * and a second thread that clicks the button of the shown dialog.
 */
package com.lorrerel.app.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.lorrerel.app.AbstractApplication;
import com.lorrerel.app.TestApp;
import com.lorrerel.ui.Platform;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Platform choice, settings folder and dialogs. */
class PlatformTest {
	/**
	 * Read when the test instance is built, so restore can undo the changes the tests make to
	 * these properties.
	 */
	private final String mOsName = System.getProperty("os.name");
	private final String mHome = System.getProperty("user.home");
	private Platform mInstalled;
	private boolean mInstalledFlag;

	@BeforeEach
	void setUp() {
		// Makes sure an application exists, and through TestApp.start a platform, before the
		// current platform is recorded.
		if (AbstractApplication.app() == null) {
			TestApp.start();
		}
		mInstalled = Platform.getPlatform();
		// Keeps the flag's previous value for restore and clears it so install may run during the
		// test.
		mInstalledFlag = TestApp.setPlatformInstalled(false);
	}

	@AfterEach
	void restore() {
		System.setProperty("os.name", mOsName);
		System.setProperty("user.home", mHome);
		Platform.installPlatform(mInstalled);
		TestApp.setPlatformInstalled(mInstalledFlag);
	}

	private static Platform installFor(String osName) {
		// Clearing the flag first lets successive calls install again; with it set, install
		// throws, as the last assertion of the next test shows.
		TestApp.setPlatformInstalled(false);
		System.setProperty("os.name", osName);
		ApplicationPlatform.install();
		return Platform.getPlatform();
	}

	@Test
	void platformIsChosenByOsNameOnce() throws Exception {
		assertInstanceOf(LinuxPlatform.class, installFor("Linux"));
		assertInstanceOf(WindowsPlatform.class, installFor("Windows 11"));
		assertInstanceOf(MacintoshPlatform.class, installFor("Mac OS X"));
		Platform unknown = installFor("SunOS");
		// An unrecognised system still yields a platform, with the key "unknown" and no settings
		// directory.
		assertEquals("unknown", unknown.getPlatformKey());
		assertEquals(null, unknown.getSettingsDirectory());
		// installFor left the flag set, so a plain second install fails.
		assertThrows(RuntimeException.class, ApplicationPlatform::install);
	}

	@Test
	void linuxPlatformCreatesSettingsFolderAtStart(@TempDir Path home) throws Exception {
		installFor("Linux");
		// user.home is changed after the platform is installed but before start, which is when the
		// folder is created.
		System.setProperty("user.home", home.toString());
		TestApp app = TestApp.start();
		assertInstanceOf(LinuxPlatform.class, Platform.getPlatform());
		// The folder is the hidden settings directory directly under the new home.
		assertTrue(home.resolve(".LannetiaSettings").toFile().isDirectory());
		assertEquals(home.resolve(".LannetiaSettings").toString(), app.getSettingsDirectory());
	}

	@Test
	void linuxSettingsFolderIsCreatedInHomeAndTakesOverOldSettings(@TempDir Path home) throws Exception {
		// Settings is relative to the working directory; assumeFalse skips the test instead of
		// touching a folder that already exists.
		File old = new File("Settings");
		assumeFalse(old.exists());
		try {
			old.mkdir();
			Files.writeString(old.toPath().resolve("recent.txt"), "moved");
			Path target = home.resolve(".LannetiaSettings");
			// The target already exists and holds its own kept.txt, to show that a file already
			// present is not overwritten.
			Files.createDirectories(target);
			Files.writeString(old.toPath().resolve("kept.txt"), "old");
			Files.writeString(target.resolve("kept.txt"), "new");
			System.setProperty("user.home", home.toString());

			// getSettingsDirectory moves recent.txt from the working folder into the home folder,
			// while the home copy of kept.txt and the old kept.txt both stay.
			assertEquals(target.toFile().getAbsolutePath(), new LinuxPlatform().getSettingsDirectory());
			assertEquals("moved", Files.readString(target.resolve("recent.txt")));
			assertEquals("new", Files.readString(target.resolve("kept.txt")));
			assertTrue(new File(old, "kept.txt").exists());
		} finally {
			// Files go first because File.delete cannot remove a directory that is not empty.
			for (File f : old.listFiles()) {
				f.delete();
			}
			old.delete();
		}
	}

	@Test
	void linuxSettingsFallBackToWorkingFolderWhenHomeIsUnusable(@TempDir Path tmp) throws Exception {
		File old = new File("Settings");
		assumeFalse(old.exists());
		try {
			// user.home names a plain file, so no folder can be made under it, and the Settings
			// folder in the working directory is created and used instead.
			System.setProperty("user.home", Files.createFile(tmp.resolve("home")).toString());
			assertEquals(old.getAbsolutePath(), new LinuxPlatform().getSettingsDirectory());
			assertTrue(old.isDirectory());
		} finally {
			old.delete();
		}
	}

	@Test
	void windowsShowsOptionsReversedAndMapsChoiceBack() throws Exception {
		WindowsPlatform windows = new WindowsPlatform();
		Object[] options = { "Yes", "No", "Cancel" };
		// With DEFAULT_OPTION the call returns CANCEL_OPTION, and since the clicker has not
		// started yet, it has to return without waiting for a click.
		assertEquals(JOptionPane.CANCEL_OPTION, windows.showOptionDialog(null, "?", "t", JOptionPane.DEFAULT_OPTION,
				JOptionPane.QUESTION_MESSAGE, null, options, 0));

		List<String> shown = new ArrayList<>();
		Window[] seen = new Window[1];
		// Polls every 100 ms on the event thread, for up to 100 passes, and stops once the buttons
		// have been recorded.
		Thread clicker = new Thread(() -> {
			for (int i = 0; i < 100 && shown.isEmpty(); i++) {
				try {
					Thread.sleep(100);
					SwingUtilities.invokeAndWait(() -> {
						for (Window w : Window.getWindows()) {
							// A newly shown dialog is only remembered on this pass.
							if (w instanceof JDialog && w.isShowing() && seen[0] != w) {
								seen[0] = w; // click on the next pass, once the pane has handled being shown
							} else if (w instanceof JDialog && w.isShowing()) {
								List<JButton> buttons = new ArrayList<>();
								collect(w, buttons);
								buttons.forEach(b -> shown.add(b.getText()));
								// Buttons are gathered in component order. The first one, Cancel,
								// is option index 2, so a returned choice of 2 shows that the
								// reversed position is mapped back to the caller's index.
								buttons.get(0).doClick();
							}
						}
					});
				} catch (Exception e) {
					return;
				}
			}
		});
		clicker.start();
		// Blocks here until the clicker's click closes the modal dialog.
		int choice = windows.showOptionDialog(null, "?", "t", JOptionPane.YES_NO_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE, null, options, 0);
		clicker.join();
		assertEquals(List.of("Cancel", "No", "Yes"), shown);
		assertEquals(2, choice);
		// A document title is the document name, a dash, then the application name.
		assertEquals("Report - Lannetia", windows.makeDocumentTitle("Report"));
	}

	/**
	 * Depth first; the children of a button are not searched.
	 */
	private static void collect(Component c, List<JButton> buttons) {
		if (c instanceof JButton) {
			buttons.add((JButton) c);
		} else if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				collect(child, buttons);
			}
		}
	}
}
