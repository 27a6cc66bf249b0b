package com.lannetia.logicgraph.entityclass;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * A named group of entity classes. Its UUID is transient: it identifies the domain while the
 * document is open and is not saved.
 */
public class Domain {
	private String mName;
	private final UUID mTransientUUID = UUID.randomUUID();
	private final List<EntityClass> mClasses = new ArrayList<>();

	public Domain(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public UUID getTransientUUID() {
		return mTransientUUID;
	}

	public Iterable<EntityClass> classes() {
		return Collections.unmodifiableList(mClasses);
	}

	/** Adds the class at index (-1: at the end), taking it from its former domain. */
	public void addClass(EntityClass ec, int index) {
		// A class belongs to at most one domain. When it is already in this one, it is removed
		// first, so index counts positions without it.
		if (ec.mDomain != null)
			ec.mDomain.removeClass(ec);
		// An index above the size after removal throws IndexOutOfBoundsException.
		mClasses.add(index < 0 ? mClasses.size() : index, ec);
		ec.mDomain = this;
	}

	/** Removes the class and returns its former index, or -1. */
	public int removeClass(EntityClass ec) {
		int i = mClasses.indexOf(ec);
		if (i >= 0) {
			mClasses.remove(i);
			// The link is cleared only when the class was in this list.
			ec.mDomain = null;
		}
		return i;
	}

	@Override
	public String toString() {
		return mName;
	}
}
