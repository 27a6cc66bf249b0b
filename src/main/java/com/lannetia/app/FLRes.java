package com.lannetia.app;

import com.lorrerel.Res;

/** The application's strings (FLRes.properties) and icons. */
public class FLRes extends Res {
	/**
	 * The single instance, since the private constructor allows no other.
	 */
	public static final FLRes r = new FLRes();

	private FLRes() {
	}
}
