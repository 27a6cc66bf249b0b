package com.lorrerel.graph;

import com.lorrerel.RKey;

import java.util.Objects;

/**
 * The key of an attachment drawn on an element, such as the edge cap of a hoisted entity: the
 * element's key and the attachment's index.
 */
public final class AID implements RKey {
	private final EID mElement;
	private final int mIndex;

	public AID(EID element, int index) {
		mElement = element;
		mIndex = index;
	}

	public EID element() {
		return mElement;
	}

	public int index() {
		return mIndex;
	}

	@Override
	public boolean equals(Object o) {
		// The element key may be null. Two AIDs match on element key and index, not on identity.
		return o instanceof AID && Objects.equals(((AID) o).mElement, mElement) && ((AID) o).mIndex == mIndex;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(mElement) * 31 + mIndex;
	}
}
