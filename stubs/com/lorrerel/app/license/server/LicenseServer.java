package com.lorrerel.app.license.server;

import com.lorrerel.app.license.RegistrationManager.RegistrationException;
import com.lorrerel.app.license.RegistrationValidity;

/**
 * Stand-in for the licence server, which is outside this program. It refuses everything: every
 * login fails with a message, every access code is wrong and every registration key is invalid.
 */
public class LicenseServer {
	public static final String LOGIN_URL = "https://www.example.com/lannetia/login";
	public static final String PURCHASE_URL = "https://www.example.com/lannetia/purchase";
	public static final String PUBLIC_KEY = "stand-in";

	private String mErrorMessage = "";

	/** Returns a session on success; this stand-in always throws. */
	public String login(String email, char[] password, String publicKey) throws RegistrationException {
		mErrorMessage = "The licence server refused the login.";
		throw new RegistrationException(mErrorMessage);
	}

	/** 0 success, 1 expired, 2 wrong code; this stand-in always answers 2. */
	public int validateSession(String accessCode, String publicKey) {
		mErrorMessage = "The licence server refused the access code.";
		return 2;
	}

	public RegistrationValidity checkRegistration(String owner, String key) {
		return RegistrationValidity.invalid;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}
}
