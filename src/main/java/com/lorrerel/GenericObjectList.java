package com.lorrerel;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.UndoableEdit;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Registry of objects keyed by an int id, with undoable replace and delete. Entries that are saved
 * with {@link #appendElements} implement {@link Storable} and have a public constructor taking their
 * element.
 */
public class GenericObjectList<T> {
	public static final String ID_ATTR = "listID";

	/** An entry that writes itself as one XML element. */
	public interface Storable {
		Element toElement(Document doc);
	}

	/**
	 * TreeMap keeps ids ascending, so saving and elements() go in id order.
	 */
	private final Map<Integer, T> mObjects = new TreeMap<>();

	public GenericObjectList() {
	}

	/** Rebuilds the entries written by {@link #appendElements}, one per child element. */
	public GenericObjectList(Class<T> cls, Element parent) throws ReflectiveOperationException {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				Element e = (Element) n;
				// Each child needs an integer listID attribute and T a public constructor taking
				// an Element; a missing id throws NumberFormatException.
				mObjects.put(Integer.parseInt(e.getAttribute(ID_ATTR)), cls.getConstructor(Element.class).newInstance(e));
			}
		}
	}

	/** The object stored under id, or null. */
	public T get(int id) {
		return mObjects.get(id);
	}

	/**
	 * Stores obj under id, replacing any earlier one; a null obj deletes the entry. The change is
	 * recorded into edit unless it is null.
	 */
	public void add(int id, T obj, UndoableEdit edit) {
		// old is null for a new id, so undoing a first add deletes the entry again.
		T old = put(id, obj);
		if (edit != null) {
			edit.addEdit(new ReplaceEdit(id, old, obj));
		}
	}

	public void remove(int id) {
		// Not recorded in any edit, unlike add with a null obj.
		mObjects.remove(id);
	}

	public void deleteAll(UndoableEdit edit) {
		// Copies the keys, since add removes entries while this loop runs.
		for (Integer id : new ArrayList<>(mObjects.keySet())) {
			add(id, null, edit);
		}
	}

	public Iterable<T> elements() {
		// A copy, so callers may add or remove while iterating.
		return new ArrayList<>(mObjects.values());
	}

	public void appendElements(Document doc, Element parent) {
		for (Map.Entry<Integer, T> entry : mObjects.entrySet()) {
			// Every entry must implement Storable, or this cast throws ClassCastException.
			Element e = ((Storable) entry.getValue()).toElement(doc);
			e.setAttribute(ID_ATTR, Integer.toString(entry.getKey()));
			parent.appendChild(e);
		}
	}

	/**
	 * Undo and redo also go through here, so null means delete for them just as for add.
	 */
	private T put(int id, T obj) {
		return obj == null ? mObjects.remove(id) : mObjects.put(id, obj);
	}

	private class ReplaceEdit extends AbstractUndoableEdit {
		private final int mId;
		private final T mOld, mNew;

		ReplaceEdit(int id, T oldObj, T newObj) {
			mId = id;
			mOld = oldObj;
			mNew = newObj;
		}

		@Override
		public void undo() {
			// super.undo throws CannotUndoException before the map changes when undo is not
			// allowed.
			super.undo();
			put(mId, mOld);
		}

		@Override
		public void redo() {
			super.redo();
			put(mId, mNew);
		}
	}
}
