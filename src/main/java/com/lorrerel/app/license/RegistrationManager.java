package com.lorrerel.app.license;

import com.lorrerel.app.AppRes;
import com.lorrerel.app.license.server.LicenseServer;
import com.lorrerel.ui.Platform;

import java.awt.Component;
import java.util.prefs.Preferences;

/**
 * The licence authority of the program. Every check goes to the licence server; a registration
 * is stored only after the server accepted it, and a stored one is checked again at start.
 */
public class RegistrationManager {
	private static final String OWNER = "owner", KEY = "key", SESSION = "session";

	public static class RegistrationException extends Exception {
		public RegistrationException(String message) {
			super(message);
		}
	}

	private final String mAppName;
	private final Preferences mPrefs;
	private final LicenseServer mServer = new LicenseServer();
	private final RegistrationModule mModule = new RegistrationModule(LicenseServer.LOGIN_URL, LicenseServer.PUBLIC_KEY);
	private boolean mRegistered;
	private String mSession;

	public RegistrationManager(String appName, Preferences prefs) {
		mAppName = appName;
		mPrefs = prefs;
		String owner = prefs.get(OWNER, null), key = prefs.get(KEY, null);
		// A stored registration counts only if the server accepts it again now. A missing owner or
		// key skips the server call.
		mRegistered = owner != null && key != null && mServer.checkRegistration(owner, key) == RegistrationValidity.valid;
	}

	public String getAppName() {
		return mAppName;
	}

	public LicenseModel getLicenseModel() {
		return LicenseModel.fullFeatured;
	}

	public boolean isRegistered() {
		return mRegistered;
	}

	public boolean isExplicitReadOnly() {
		return false;
	}

	public String getPurchaseLabel() {
		return AppRes.r.get("app.purchase");
	}

	public void showPurchasePage(Component owner) {
		Platform.getPlatform().launchURL(LicenseServer.PURCHASE_URL);
	}

	public RegistrationModule getRegistrationModule() {
		return mModule;
	}

	/** Logs a subscriber in; on success the copy is registered for this run. */
	public void login(String email, char[] password, String publicKey) throws RegistrationException {
		// If the server login throws, neither the session nor the registered state changes.
		mSession = mServer.login(email, password, publicKey);
		mRegistered = true;
	}

	/** 0 success, 1 subscription expired, 2 wrong code, other values a server error. */
	public int validateSession(String accessCode, String publicKey) {
		int result = mServer.validateSession(accessCode, publicKey);
		if (result == 0) {
			// Only an accepted code becomes the session. A failed check leaves any earlier session
			// and registration as they were.
			mSession = accessCode;
			mRegistered = true;
		}
		return result;
	}

	/** Stores the session that validateSession or login accepted. */
	public void completeSubscriptionSetup() {
		// Nothing is stored until login or validateSession has succeeded; until then the session
		// lives only in memory.
		if (mSession != null) {
			mPrefs.put(SESSION, mSession);
		}
	}

	public RegistrationValidity setRegistration(String owner, String key) {
		RegistrationValidity validity = mServer.checkRegistration(owner, key);
		// Owner and key are stored only after the server accepts them. invalid or expired leaves
		// the preferences and the state untouched.
		if (validity == RegistrationValidity.valid) {
			mPrefs.put(OWNER, owner);
			mPrefs.put(KEY, key);
			mRegistered = true;
		}
		return validity;
	}

	public void clearSessionKeys() {
		// Clears the session in memory and in the preferences; the registered state stays as it
		// is.
		mSession = null;
		mPrefs.remove(SESSION);
	}

	public String getServerErrorMessage() {
		return mServer.getErrorMessage();
	}
}
