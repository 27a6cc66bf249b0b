package com.lannetia.logicgraph.entityclass;

import com.lorrerel.graphics.ColorRGB;
import com.lorrerel.symbol.Symbol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The domains and entity classes of one document. A new manager holds the built-in domain with
 * its built-in default class.
 */
public class DomainManager {
	/** The lasting UUID of the built-in default class. */
	public static final UUID DEFAULT_CLASS_UUID = UUID.fromString("00000000-0000-0000-0000-000000000001");

	private final List<Domain> mDomains = new ArrayList<>();

	public DomainManager() {
		Domain d = new Domain("General");
		EntityClass ec = new EntityClass("Entity", DEFAULT_CLASS_UUID, true);
		ec.setEdgeWeight(1.0);
		d.addClass(ec, -1);
		mDomains.add(d);
	}

	/**
	 * Reads what {@link #toElement} wrote; symbols is asked for each saved symbol ID. The built-in
	 * class is kept when the element lacks it.
	 */
	public DomainManager(Element element, Function<String, Symbol> symbols) {
		// this() runs first, so a saved domain named "General" merges into the built-in one. A
		// saved default class updates the existing object and does not make a second copy.
		this();
		NodeList domains = element.getElementsByTagName("domain");
		for (int i = 0; i < domains.getLength(); i++) {
			Element de = (Element) domains.item(i);
			Domain d = domainForName(de.getAttribute("name"));
			if (d == null)
				addDomain(d = new Domain(de.getAttribute("name")), -1);
			NodeList classes = de.getElementsByTagName("entityClass");
			for (int j = 0; j < classes.getLength(); j++) {
				Element ce = (Element) classes.item(j);
				// An absent uuid attribute reads as empty text, so a missing or malformed UUID
				// throws IllegalArgumentException.
				UUID uuid = UUID.fromString(ce.getAttribute("uuid"));
				// A class found by UUID is reused and updated in place; addClass below moves it to
				// the end of this domain.
				EntityClass ec = entityClassForUUID(uuid);
				if (ec == null)
					ec = new EntityClass(ce.getAttribute("name"), uuid, false);
				ec.setName(ce.getAttribute("name"));
				ec.setBackgroundColor(color(ce.getAttribute("background")));
				ec.setNameColor(color(ce.getAttribute("nameColor")));
				// Only the exact text "false" hides the name, matching toElement, which writes the
				// attribute only then.
				ec.setShowName(!"false".equals(ce.getAttribute("showName")));
				String w = ce.getAttribute("edgeWeight");
				// Absent means null, the neutral weight. Malformed text throws
				// NumberFormatException.
				ec.setEdgeWeight(w.isEmpty() ? null : Double.valueOf(w));
				String s = ce.getAttribute("symbol");
				// Without a lookup function saved symbols are dropped; a null result reads back as
				// NO_SYMBOL.
				ec.setSymbol(s.isEmpty() || symbols == null ? null : symbols.apply(s));
				d.addClass(ec, -1);
			}
		}
	}

	public Element toElement(Document doc) {
		Element e = doc.createElement("domains");
		for (Domain d : mDomains) {
			Element de = doc.createElement("domain");
			de.setAttribute("name", d.getName());
			for (EntityClass ec : d.classes()) {
				Element ce = doc.createElement("entityClass");
				ce.setAttribute("name", ec.getName());
				ce.setAttribute("uuid", ec.getUUID().toString());
				if (ec.getBackgroundColor() != null)
					ce.setAttribute("background", text(ec.getBackgroundColor()));
				if (ec.getNameColor() != null)
					ce.setAttribute("nameColor", text(ec.getNameColor()));
				if (!ec.getShowName())
					ce.setAttribute("showName", "false");
				if (ec.getEdgeWeight() != null)
					ce.setAttribute("edgeWeight", ec.getEdgeWeight().toString());
				// getSymbol reports a stored null as NO_SYMBOL, so classes without a symbol write
				// no attribute.
				if (ec.getSymbol() != Symbol.NO_SYMBOL)
					ce.setAttribute("symbol", ec.getSymbol().toString());
				de.appendChild(ce);
			}
			e.appendChild(de);
		}
		return e;
	}

	private static String text(ColorRGB c) {
		// Four space-separated components in the order r g b a, which color() reads back by
		// position.
		return c.r + " " + c.g + " " + c.b + " " + c.a;
	}

	private static ColorRGB color(String s) {
		if (s.isEmpty())
			return null;
		String[] p = s.split(" ");
		// Fewer than four parts throws ArrayIndexOutOfBoundsException; non-numeric parts throw
		// NumberFormatException.
		return new ColorRGB(Double.parseDouble(p[0]), Double.parseDouble(p[1]), Double.parseDouble(p[2]), Double.parseDouble(p[3]));
	}

	public Iterable<Domain> domains() {
		return Collections.unmodifiableList(mDomains);
	}

	/** Adds the domain at index (-1: at the end). */
	public void addDomain(Domain domain, int index) {
		// Neither duplicates nor the index are checked; an index above the size throws.
		mDomains.add(index < 0 ? mDomains.size() : index, domain);
	}

	/** Removes the domain and returns its former index, or -1. */
	public int removeDomain(Domain domain) {
		int i = mDomains.indexOf(domain);
		if (i >= 0)
			mDomains.remove(i);
		return i;
	}

	/** The built-in default class. */
	public EntityClass defaultEntityClass() {
		// Null once the default class has left every domain, for example after its domain was
		// removed.
		return entityClassForUUID(DEFAULT_CLASS_UUID);
	}

	/** Null when no class of this document has that UUID. */
	public EntityClass entityClassForUUID(UUID uuid) {
		for (Domain d : mDomains)
			for (EntityClass ec : d.classes())
				if (ec.getUUID().equals(uuid))
					return ec;
		return null;
	}

	/** The first class with that name, or null. */
	public EntityClass entityClassForName(String name) {
		for (Domain d : mDomains)
			for (EntityClass ec : d.classes())
				if (ec.getName().equals(name))
					return ec;
		return null;
	}

	/** Null when absent. */
	public Domain domainForTransientUUID(UUID uuid) {
		for (Domain d : mDomains)
			if (d.getTransientUUID().equals(uuid))
				return d;
		return null;
	}

	public Domain domainForName(String name) {
		for (Domain d : mDomains)
			if (d.getName().equals(name))
				return d;
		return null;
	}

	/**
	 * This document's class matching one from elsewhere, by UUID and then by name. When there is
	 * none, a copy joins a domain of the same name (made when missing) and is returned.
	 */
	public EntityClass importEntityClass(EntityClass other) {
		// A UUID match wins. A name match may return a class whose UUID differs from the other's.
		EntityClass ec = entityClassForUUID(other.getUUID());
		if (ec == null)
			ec = entityClassForName(other.getName());
		if (ec != null)
			return ec;
		// A class without a domain goes into a domain named "Imported".
		String dn = other.getDomain() != null ? other.getDomain().getName() : "Imported";
		Domain d = domainForName(dn);
		if (d == null)
			addDomain(d = new Domain(dn), -1);
		// The copy keeps the other's UUID, so importing the same class again finds it; the
		// built-in flag is not carried over.
		ec = new EntityClass(other.getName(), other.getUUID(), false);
		ec.setSymbol(other.getSymbol());
		ec.setBackgroundColor(other.getBackgroundColor());
		ec.setNameColor(other.getNameColor());
		ec.setShowName(other.getShowName());
		ec.setEdgeWeight(other.getEdgeWeight());
		d.addClass(ec, -1);
		return ec;
	}
}
