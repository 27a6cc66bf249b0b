package com.lorrerel.app;

import com.lorrerel.app.license.LicenseSelectDialog;
import com.lorrerel.app.license.RegistrationManager;
import com.lorrerel.notification.Notification;
import com.lorrerel.notification.NotificationCenter;
import com.lorrerel.ui.Platform;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * The running application: its documents and their windows, preferences and licence. A subclass
 * makes the documents, controllers and windows.
 */
public abstract class AbstractApplication {
	/**
	 * Posted with the application as object whenever a window is shown or disposed.
	 */
	public static final String VISIBLE_WINDOW_COUNT_CHANGED = "VisibleWindowCountChanged";

	/**
	 * One application per process; the most recently constructed one is what app() returns.
	 */
	private static AbstractApplication sApp;

	private final List<RDocument> mDocuments = new ArrayList<>();
	/** Open windows, the most recently active first. */
	private final List<DocumentWindow<?, ?, ?, ?>> mWindows = new ArrayList<>();
	private RegistrationManager mRegistrationManager;
	private final String mSettingsDirectory;

	/** Becomes the running application; the platform must be installed first. */
	protected AbstractApplication() {
		sApp = this;
		// Platform.getPlatform() must already be non-null here, or construction throws
		// NullPointerException.
		mSettingsDirectory = Platform.getPlatform().getSettingsDirectory();
	}

	public static AbstractApplication app() {
		return sApp;
	}

	public String getApplicationName() {
		return AppRes.r.get("app.name");
	}

	/** The platform's folder for settings files, created at start; null where it has none. */
	public String getSettingsDirectory() {
		return mSettingsDirectory;
	}

	public Preferences getUserPreferenceNode() {
		// Spaces are dropped from the name to form the node path; renaming the application moves
		// its preferences.
		return Preferences.userRoot().node(getApplicationName().replace(" ", ""));
	}

	protected abstract RDocument createDocument();

	/** Makes the controller of doc; its constructor attaches it to doc. */
	protected abstract DocumentController createDocumentController(RDocument doc);

	protected abstract DocumentWindow<?, ?, ?, ?> createDocumentWindow();

	/** Where new documents open; the subclass reads it from its settings. */
	public TabbedDocumentOption getOpenDocumentOption() {
		return TabbedDocumentOption.WINDOW;
	}

	/** Makes a new untitled document and shows it. */
	public RDocument newDocument() {
		RDocument doc = createDocument();
		showDocument(doc);
		return doc;
	}

	/**
	 * Shows a document that is not open yet: in a new window, or as a tab of the top window as the
	 * open-document option says.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void showDocument(RDocument doc) {
		// Reuses an existing controller, so a document shown again keeps its window list.
		if (doc.documentController() == null) {
			createDocumentController(doc);
		}
		// openInTab runs only when a window exists, so ASK never prompts for the first document.
		DocumentWindow window = mWindows.isEmpty() || !openInTab() ? null : mWindows.get(0);
		if (window == null) {
			window = createDocumentWindow();
			// A new window goes first, keeping mWindows most recent first.
			mWindows.add(0, window);
		}
		mDocuments.add(doc);
		doc.documentController().addWindow(window);
		window.addDocument(doc);
		// Posts only when a hidden window becomes visible, so adding a tab posts nothing.
		if (!window.isVisible()) {
			window.setVisible(true);
			visibleWindowCountChanged();
		}
		window.toFront();
	}

	private boolean openInTab() {
		switch (getOpenDocumentOption()) {
		case TAB:
			return true;
		case ASK:
			Object[] options = { AppRes.r.get("app.open.in.tab"), AppRes.r.get("app.open.in.window") };
			// Any answer but the first option, including closing the dialog, opens a new window.
			return JOptionPane.showOptionDialog(getTopJFrame(), AppRes.r.get("app.open.where"), getApplicationName(),
					JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]) == 0;
		default:
			return false;
		}
	}

	/** Whether doc may close now; the subclass asks about unsaved changes here. */
	protected boolean canCloseDocument(RDocument doc) {
		return true;
	}

	/** Closes doc and its windows (a window shared by tabs stays for the others). */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public boolean closeDocument(RDocument doc) {
		// Unknown documents are refused, so closing a document twice returns false.
		if (!mDocuments.contains(doc) || !canCloseDocument(doc)) {
			return false;
		}
		DocumentController controller = doc.documentController();
		// Iterates a copy, since removeWindow changes the controller's list.
		for (DocumentWindow window : controller.documentWindowsIterable()) {
			window.removeDocument(doc);
			controller.removeWindow(window);
			// A window still holding other tabs stays open.
			if (window.getDocuments().isEmpty()) {
				mWindows.remove(window);
				window.dispose();
				visibleWindowCountChanged();
			}
		}
		mDocuments.remove(doc);
		return true;
	}

	public List<RDocument> getDocuments() {
		return new ArrayList<>(mDocuments);
	}

	/** The document shown in the most recently active window, or null. */
	public RDocument getTopDocument() {
		return mWindows.isEmpty() ? null : mWindows.get(0).getDocument();
	}

	/** The most recently active document window, or null. */
	public JFrame getTopJFrame() {
		return mWindows.isEmpty() ? null : mWindows.get(0);
	}

	/** The open document of that file, or null. */
	public RDocument getDocumentForFile(File file) {
		for (RDocument doc : mDocuments) {
			// Compares absolute paths, not canonical ones, so paths with .. or links to the same
			// file do not match.
			if (doc.getFile() != null && doc.getFile().getAbsoluteFile().equals(file.getAbsoluteFile())) {
				return doc;
			}
		}
		return null;
	}

	public int getVisibleWindowCount() {
		int n = 0;
		for (DocumentWindow<?, ?, ?, ?> w : mWindows) {
			if (w.isVisible()) {
				n++;
			}
		}
		return n;
	}

	void windowActivated(DocumentWindow<?, ?, ?, ?> window) {
		// Only windows already listed move to the front; unknown ones are not added.
		if (mWindows.remove(window)) {
			mWindows.add(0, window);
		}
	}

	protected void visibleWindowCountChanged() {
		NotificationCenter.defaultCenter().postNotification(new Notification(VISIBLE_WINDOW_COUNT_CHANGED, this));
	}

	/** Closes every document, then ends the program; stops if a document refuses to close. */
	public void quit() {
		// Iterates a copy, since closeDocument removes from mDocuments.
		for (RDocument doc : getDocuments()) {
			if (!closeDocument(doc)) {
				// Documents closed before the refusal stay closed.
				return;
			}
		}
		System.exit(0);
	}

	public RegistrationManager getRegistrationManager() {
		// Made on first use, keeping its state in the "registration" node under the application's
		// preferences.
		if (mRegistrationManager == null) {
			mRegistrationManager = new RegistrationManager(getApplicationName(), getUserPreferenceNode().node("registration"));
		}
		return mRegistrationManager;
	}

	/** 1 while unregistered; any other value means registered. */
	public int registrationStatus() {
		// 0 when registered.
		return getRegistrationManager().isRegistered() ? 0 : 1;
	}

	/**
	 * Shows the licence chooser and waits until it closes. At startup it offers Continue and Exit,
	 * otherwise Close.
	 */
	public void showLicenseDialog(boolean inStartup) {
		new LicenseSelectDialog(null, true, getRegistrationManager(), inStartup).setVisible(true);
	}

	/** Refreshes the application after the licence state changed; the subclass adds its own. */
	public void switchedRegistrationState() {
		for (DocumentWindow<?, ?, ?, ?> w : mWindows) {
			w.updateTitle();
		}
	}

	/** Validates the Base64 session code of a launch link with the licence server. */
	public void processBase64Session(String session) {
		RegistrationManager manager = getRegistrationManager();
		String code;
		try {
			// Invalid Base64 is ignored and the licence state stays as it was.
			code = new String(Base64.getDecoder().decode(session), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return;
		}
		// Only a validation result of 0 completes the setup and retitles the windows.
		if (manager.validateSession(code, manager.getRegistrationModule().subscriptionPublicKey()) == 0) {
			manager.completeSubscriptionSetup();
			switchedRegistrationState();
		}
	}
}
