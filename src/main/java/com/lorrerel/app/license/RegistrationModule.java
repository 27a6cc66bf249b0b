package com.lorrerel.app.license;

/** The subscription service's browser login page and the key that verifies its sessions. */
public class RegistrationModule {
	/**
	 * Both values are fixed at construction. RegistrationManager passes those of LicenseServer.
	 */
	private final String mLoginURL;
	private final String mPublicKey;

	public RegistrationModule(String loginURL, String publicKey) {
		mLoginURL = loginURL;
		mPublicKey = publicKey;
	}

	public String loginURL() {
		return mLoginURL;
	}

	public String subscriptionPublicKey() {
		return mPublicKey;
	}
}
