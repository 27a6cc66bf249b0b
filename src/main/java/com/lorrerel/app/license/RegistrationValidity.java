package com.lorrerel.app.license;

/** The result of checking an owner and registration key. */
public enum RegistrationValidity {
	/**
	 * Only valid lets RegistrationManager store or accept a registration.
	 */
	valid, invalid, expired
}
