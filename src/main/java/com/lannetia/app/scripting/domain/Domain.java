package com.lannetia.app.scripting.domain;

import com.lannetia.app.FLDocument;
import com.lannetia.app.scripting.ScriptingException;
import com.lorrerel.graph.EID;
import com.lorrerel.graph.Vertex;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/** A script's handle on one domain of a document. */
public class Domain {
	private final FLDocument mDocument;
	private final com.lannetia.logicgraph.entityclass.Domain mDomain;

	public Domain(FLDocument document, com.lannetia.logicgraph.entityclass.Domain domain) {
		mDocument = document;
		mDomain = domain;
	}

	public String getName() {
		return mDomain.getName();
	}

	public void setName(String name) {
		mDomain.setName(name);
		// Every change marks the document modified.
		mDocument.setModified(true);
	}

	/** The domain's transient UUID, by which the document finds it again. */
	public UUID getUUID() {
		return mDomain.getTransientUUID();
	}

	/**
	 * Removes a class of this domain; the entities of that class take the document's default
	 * class. Built-in classes stay.
	 */
	public void deleteEntityClass(EntityClass ec) throws ScriptingException {
		com.lannetia.logicgraph.entityclass.EntityClass c = mDocument.getDomainManager().entityClassForUUID(ec.getUUID());
		// The class must belong to this very domain object, not merely one with the same name.
		if (c == null || c.getDomain() != mDomain)
			throw new ScriptingException("EntityClass not in domain");
		if (c.isBuiltIn())
			throw new ScriptingException("Built-in EntityClass can't be deleted");
		// Entities are moved to the default class before removal, so none is left pointing at a
		// removed class.
		Set<EID> users = new HashSet<>();
		for (Vertex v : mDocument.graph().vertices())
			if (mDocument.getEntityClass(v.eid()) == c)
				users.add(v.eid());
		// Skipped when no vertex uses the class.
		if (!users.isEmpty())
			mDocument.setCollectionEntityClass(users, true, mDocument.getDefaultEntityClass());
		mDomain.removeClass(c);
		mDocument.setModified(true);
	}

	@Override
	public String toString() {
		return getName();
	}
}
