/*
 * Parses dotted version strings into int arrays and orders them part by part, treating absent
 * trailing parts as 0 so equals, hashCode and compareTo agree.
 */
package com.lorrerel.app;

import java.util.Arrays;

/** A dotted version such as "2.10.1"; missing parts count as 0, so "2.1" equals "2.1.0". */
public final class VersionNumber implements Comparable<VersionNumber> {
	private final int[] mParts;

	private VersionNumber(int[] parts) {
		mParts = parts;
	}

	/** Non-numeric parts read as 0. */
	public static VersionNumber parse(String s) {
		// split drops trailing empty strings, so "2.1." gives two parts, while "2..1" gives an
		// empty middle part that reads as 0.
		String[] words = s.trim().split("\\.");
		int[] parts = new int[words.length];
		for (int i = 0; i < words.length; i++) {
			try {
				parts[i] = Integer.parseInt(words[i].trim());
			} catch (NumberFormatException e) {
				parts[i] = 0;
			}
		}
		return new VersionNumber(parts);
	}

	@Override
	public int compareTo(VersionNumber o) {
		for (int i = 0; i < Math.max(mParts.length, o.mParts.length); i++) {
			int c = Integer.compare(part(i), o.part(i));
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	private int part(int i) {
		return i < mParts.length ? mParts[i] : 0;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof VersionNumber && compareTo((VersionNumber) o) == 0;
	}

	@Override
	public int hashCode() {
		int n = mParts.length;
		// Trailing zeros are cut before hashing, so "2.1" and "2.1.0", which compare equal, hash
		// alike.
		while (n > 0 && mParts[n - 1] == 0) {
			n--;
		}
		return Arrays.hashCode(Arrays.copyOf(mParts, n));
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (int p : mParts) {
			// Prints the parts as parsed, so "2.1.0" keeps its zero and a non-numeric part shows
			// as 0.
			sb.append(sb.length() == 0 ? "" : ".").append(p);
		}
		return sb.toString();
	}
}
