/*
 * Exposes the graph's own user-defined attributes to Python scripts as a dict-like object, where
 * each key k stands for the graph attribute "user." + k. It works like the per-element wrapper but
 * reads and writes graph-level attributes. Length and iteration scan the graph's attribute map for
 * the prefix. Values convert between Python float, bool, int and string and Java Double, Boolean,
 * Integer and string.
 */
package com.lannetia.app.scripting;

import com.lannetia.app.FLDocument;

import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.python.core.PyBoolean;
import org.python.core.PyFloat;
import org.python.core.PyInteger;
import org.python.core.PyObject;
import org.python.core.PySequenceIter;
import org.python.core.PyString;
import org.python.core.PyType;

public class GraphUserDefinedAttributes extends PyObject
{
	protected FLDocument document;

	public GraphUserDefinedAttributes(FLDocument document)
	{
		super();
		this.document = document;
	}

	public int __len__()
	{
		Map<String, Object> map = document.graph().attributes();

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
			Object value = null;
			if (v != null)
			{
				PyType typeV = v.getType();
				// Float is tested first, and bool before int, since bool is a subtype of int in
				// Jython; testing int first would store True as Integer 1.
				if (typeV.isSubType(PyFloat.TYPE))
					value = v.asDouble();
				else if (typeV.isSubType(PyBoolean.TYPE))
					value = v.asInt() != 0;
				else if (typeV.isSubType(PyInteger.TYPE))
					value = v.asInt();
				else
					value = v.asStringOrNull();
			}
			document.setGraphUserDefinedAttribute("user." + k, value);
		}
	}

	public PyObject __finditem__(PyObject k)
	{
		// A null key and a missing attribute both yield null, which Jython turns into KeyError for
		// subscript access.
		Object v = k != null ? document.getGraphUserDefinedAttribute("user." + k) : null;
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
		// Deleting passes null as the value, which is the same path as assigning None.
		if (k != null)
			document.setGraphUserDefinedAttribute("user." + k, null);
	}

	public boolean __contains__(PyObject k)
	{
		return document.getGraphUserDefinedAttribute("user." + k) != null;
	}

	public PyObject __iter__()
	{
		return new MySequenceIter(this);
	}

	private static final int prefixLength = "user.".length();

	private class MySequenceIter extends PySequenceIter
	{
		Vector<PyString> names;
		int index = 0;

		public MySequenceIter(PyObject seq)
		{
			super(seq);
			names = new Vector<PyString>();
			// The key list is a snapshot taken at construction; for example, keys "user.a" and
			// "color" give the single name "a".
			for (String s : document.graph().attributes().keySet())
			{
				if (s.startsWith("user."))
					names.add(new PyString(s.substring(prefixLength)));
			}
		}

		public PyObject __iternext__()
		{
			// Returns the next name, then null once the list is used up, which stops the loop.
			if (index < names.size())
				return names.elementAt(index++);
			else
				return null;
		}
	}
}
