package com.lorrerel.app.find;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Find flags keyed by each setting's attribute name; a present key turns its flag on.
 */
public class FindAttributes {
	/** A find flag; the application's own flags implement this too. */
	public interface Setting {
		String toAttributeName();
	}

	public enum StandardSettings implements Setting {
		CASE_SENSITIVE, WHOLE_WORDS_ONLY;

		@Override
		public String toAttributeName() {
			// The lower-case constant name is the key that isSet looks up.
			return name().toLowerCase();
		}
	}

	/**
	 * Keyed by attribute name, so a flag put under any other key is never seen by isSet. Insertion
	 * order is kept.
	 */
	private final Map<String, Setting> mFlags = new LinkedHashMap<>();

	public FindAttributes() {
	}

	/** An independent copy. */
	public FindAttributes(FindAttributes other) {
		mFlags.putAll(other.mFlags);
	}

	public void put(String key, Setting value) {
		mFlags.put(key, value);
	}

	public void remove(String key) {
		mFlags.remove(key);
	}

	public boolean isSet(Setting setting) {
		return mFlags.containsKey(setting.toAttributeName());
	}
}
