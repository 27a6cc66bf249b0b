package com.lannetia.app.scripting.graph;

import com.lannetia.app.FLDocument;
import com.lannetia.app.scripting.ElementUserDefinedAttributes;
import com.lorrerel.FuzzyBoolean;
import com.lorrerel.geom.Rect2;
import com.lorrerel.graph.EID;

import org.python.core.PyFloat;
import org.python.core.PyTuple;

/**
 * A script's handle on one element of a document: the document and the element's EID, nothing
 * more. Handles of the same element are equal.
 */
public abstract class GraphElem {
	/**
	 * Only these two fields; every property is read from the document on access.
	 */
	private final FLDocument mDocument;
	private final EID mEID;

	protected GraphElem(FLDocument document, EID eid) {
		mDocument = document;
		mEID = eid;
	}

	/** (x, y, width, height) */
	public static PyTuple makePyTupleFromRect2(Rect2 r) {
		// For example, a rectangle from (10, 20) to (40, 60) gives (10, 20, 30, 40).
		return new PyTuple(new PyFloat(r.xMin()), new PyFloat(r.yMin()), new PyFloat(r.width()), new PyFloat(r.height()));
	}

	public EID getEIDObj() {
		return mEID;
	}

	/**
	 * Answered by the handle's Java class, not by the document.
	 */
	public boolean getIsEntity() {
		return this instanceof Entity;
	}

	public boolean getIsJunctor() {
		return this instanceof Junctor;
	}

	public boolean getIsGroup() {
		return this instanceof Group;
	}

	public boolean getIsEdge() {
		return this instanceof Edge;
	}

	public String getTitle() {
		return mDocument.titleForElement(mEID);
	}

	public void setTitle(String title) {
		mDocument.setTitleForElement(mEID, title);
	}

	/** The element's confidence, 0 to 1, or None when it has none. */
	public Double getConfidence() {
		Object c = mDocument.getConfidence(mEID);
		// Missing confidence gives None rather than 0.
		return c == null ? null : FuzzyBoolean.doubleValue(c);
	}

	/** The element's user attributes as a dictionary. */
	public ElementUserDefinedAttributes getUser() {
		// A new view on each call; its contents live in the document.
		return new ElementUserDefinedAttributes(mDocument, mEID);
	}

	protected FLDocument document() {
		return mDocument;
	}

	@Override
	public boolean equals(Object o) {
		// Same document object and equal EID; the subclass is not compared.
		return o instanceof GraphElem && ((GraphElem)o).mDocument == mDocument && ((GraphElem)o).mEID.equals(mEID);
	}

	@Override
	public int hashCode() {
		// Equal handles share an EID, so hashing by it alone agrees with equals.
		return mEID.hashCode();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " " + mEID;
	}
}
