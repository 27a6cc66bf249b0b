package com.lannetia.app;

/**
 * Edition name and watermark policy. Unregistered copies always get the full watermark (the exporters
 * check the registration status themselves); registered copies of this edition get none.
 */
public class FLEditionManager {
	private static final FLEditionManager sInstance = new FLEditionManager();

	public static FLEditionManager getInstance() {
		return sInstance;
	}

	public String getLongEditionName() {
		return "Lannetia Professional";
	}

	/** True when registered copies still carry a watermark. */
	public boolean addWatermark() {
		// Registered copies of this edition get no watermark, so the subtle form is never used.
		return false;
	}

	/** True when a registered copy's watermark is the small corner form. */
	public boolean isSubtleWatermark() {
		return true;
	}
}
