package com.lorrerel.graph;

import com.lorrerel.RKey;

/**
 * The key of a vertex or edge, unique within its graph. Keys compare by number.
 */
public final class EID implements RKey, Comparable<EID> {
	private final long mID;

	public EID(long id) {
		mID = id;
	}

	public long id() {
		return mID;
	}

	@Override
	public int compareTo(EID o) {
		// Uses Long.compare rather than subtracting, which could overflow for ids far apart.
		return Long.compare(mID, o.mID);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof EID && ((EID) o).mID == mID;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(mID);
	}

	@Override
	public String toString() {
		return "e" + mID;
	}
}
