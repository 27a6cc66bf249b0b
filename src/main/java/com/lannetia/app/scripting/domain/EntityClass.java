package com.lannetia.app.scripting.domain;

import com.lannetia.app.FLDocument;

import java.util.UUID;

/** A script's handle on one entity class of a document. */
public class EntityClass {
	/**
	 * Kept so the Domain handle acts on the same document.
	 */
	private final FLDocument mDocument;
	private final com.lannetia.logicgraph.entityclass.EntityClass mClass;

	public EntityClass(FLDocument document, com.lannetia.logicgraph.entityclass.EntityClass ec) {
		mDocument = document;
		mClass = ec;
	}

	public String getName() {
		return mClass.getName();
	}

	public UUID getUUID() {
		return mClass.getUUID();
	}

	/** The domain holding the class, or null. */
	public Domain getDomain() {
		// A new handle on each call.
		return mClass.getDomain() == null ? null : new Domain(mDocument, mClass.getDomain());
	}

	@Override
	public String toString() {
		return getName();
	}
}
