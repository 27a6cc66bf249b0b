package com.lorrerel.app.license;

/** What an unregistered copy may do. */
public enum LicenseModel {
	/** Every feature; exports carry the trial watermark. */
	fullFeatured,
	/** Every feature for a trial period, then read-only. */
	fullFeaturedThenCrippled,
	/** Read-only until registered. */
	readOnlyUntilRegistered
}
