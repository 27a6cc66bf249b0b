/*
 * Exposes one graph element's user-defined attributes to Python scripts as a dict-like object,
 * where each key k stands for the document attribute "user." + k. Reads and writes go through the
 * document's user-attribute calls. Length and iteration instead scan the element's raw attribute
 * map for keys with that prefix. Python float, bool and int values are stored as Double, Boolean
 * and Integer, anything else as a string, and lookup turns them back into the matching Python
 * types.
 */
package com.lannetia.app.scripting;

import com.lorrerel.graph.EID;
import com.lannetia.app.FLDocument;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.python.core.PyBoolean;
import org.python.core.PyFloat;
import org.python.core.PyInteger;
import org.python.core.PyObject;
import org.python.core.PySequenceIter;
import org.python.core.PyString;
import org.python.core.PyType;

public class ElementUserDefinedAttributes extends PyObject
{
	protected FLDocument document;
	protected EID eid;

	public ElementUserDefinedAttributes(FLDocument document, EID eid)
	{
		super();
		this.document = document;
		this.eid = eid;
	}

	public int __len__()
	{
		Map<String, ?> map = document.graph().attributes(document.elementForKey(eid));

		Iterator<String> iterator = map.keySet().iterator();
		int result = 0;
		while (iterator.hasNext())
		{
			String s = iterator.next();
			if (s.startsWith("user."))
				result++;
		}

		return result;
	}

	public void __setitem__(PyObject k, PyObject v)
	{
		if (k != null)
		{
			Set<EID> set = new HashSet<EID>();
			set.add(eid);
			Object value = null;
			if (v != null)
			{
				PyType typeV = v.getType();
				// The bool test must come before the int test, because Jython's bool type is a
				// subtype of its int type; in the other order, True would be stored as the Integer
				// 1.
				if (typeV.isSubType(PyFloat.TYPE))
					value = v.asDouble();
				else if (typeV.isSubType(PyBoolean.TYPE))
					value = v.asInt() != 0;
				else if (typeV.isSubType(PyInteger.TYPE))
					value = v.asInt();
				else
					value = v.asStringOrNull();
			}
			// A null value, which comes from assigning None, goes through the same call that
			// __delitem__ makes.
			document.setCollectionUserDefinedAttribute(set, "user." + k, value);
		}
	}

	public PyObject __finditem__(PyObject k)
	{
		Object v = k != null ? document.getUserDefinedAttribute(eid, "user." + k) : null;
		// Returning null rather than raising tells Jython the key is missing, so a subscript
		// lookup raises KeyError.
		if (v == null)
			return null;
		else if (v instanceof Boolean)
			return new PyBoolean(((Boolean) v).booleanValue());
		else if (v instanceof Integer)
			return new PyInteger(((Integer) v).intValue());
		else if (v instanceof Double)
			return new PyFloat(((Double) v).doubleValue());
		else
			return new PyString(v.toString());
	}

	public void __delitem__(PyObject k)
	{
		if (k != null)
		{
			Set<EID> set = new HashSet<EID>();
			set.add(eid);
			document.setCollectionUserDefinedAttribute(set, "user." + k, null);
		}
	}

	public boolean __contains__(PyObject k)
	{
		return document.getUserDefinedAttribute(eid, "user." + k) != null;
	}

	public PyObject __iter__()
	{
		return new MySequenceIter(this);
	}

	/**
	 * The length of the prefix that is stripped from each listed key.
	 */
	private static final int prefixLength = "user.".length();

	private class MySequenceIter extends PySequenceIter
	{
		Vector<PyString> names;
		int index = 0;

		public MySequenceIter(PyObject seq)
		{
			super(seq);
			names = new Vector<PyString>();
			// Names are captured once here, so attributes added or removed during iteration are
			// not seen.
			for (String s : document.graph().attributes(document.elementForKey(eid)).keySet())
			{
				if (s.startsWith("user."))
					names.add(new PyString(s.substring(prefixLength)));
			}
		}

		public PyObject __iternext__()
		{
			// Returning null ends the Python loop.
			if (index < names.size())
				return names.elementAt(index++);
			else
				return null;
		}
	}
}
