package com.lannetia.app;

import com.lannetia.app.project.Resource;
import com.lannetia.decisiongraph.DecisionGraphOperatorFamily;
import com.lorrerel.app.find.FindAttributes;
import com.lorrerel.graph.EID;
import com.lorrerel.graph.GraphElement;
import com.lorrerel.graph.Vertex;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Finds the elements of a document whose texts match, per the find flags.
 */
public class FLFind
{
	/** The application's own find flags, stored in FindAttributes next to its standard ones. */
	public enum FLFindSettings implements FindAttributes.Setting {
		SEARCH_TITLES, SEARCH_ANNOTATIONS, SEARCH_ENTITYID, SEARCH_UDA_NAMES, SEARCH_UDA_VALUES, SEARCH_RESOURCES, SELECT_COLLAPSED_GROUPS;

		@Override
		public String toAttributeName() {
			// For example, SEARCH_TITLES is stored as "search_titles", so renaming a constant
			// changes its stored name.
			return name().toLowerCase();
		}
	}

	/**
	 * The elements (in graph order) with a searched text containing text, as a word when whole
	 * words are asked for, ignoring case unless case-sensitive. Titles are searched when no field
	 * flag is set. Matches hidden in a collapsed group are skipped, or give that group when
	 * SELECT_COLLAPSED_GROUPS is set.
	 */
	public static Vector<EID> find(FLDocument doc, String text, FindAttributes atts) {
		Vector<EID> result = new Vector<EID>();
		if (text == null || text.isEmpty())
			return result;
		// Quoted so that the text matches literally, regex characters included.
		String p = Pattern.quote(text);
		if (atts.isSet(FindAttributes.StandardSettings.WHOLE_WORDS_ONLY))
			p = "(?<![\\p{L}\\p{N}_])" + p + "(?![\\p{L}\\p{N}_])";
		Pattern pattern = Pattern.compile(p,
				atts.isSet(FindAttributes.StandardSettings.CASE_SENSITIVE) ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
		boolean titles = atts.isSet(FLFindSettings.SEARCH_TITLES);
		boolean any = titles;
		for (FLFindSettings s : FLFindSettings.values())
			any |= s != FLFindSettings.SELECT_COLLAPSED_GROUPS && atts.isSet(s);
		titles |= !any;
		// Keeps graph order and lists a group once, even when several hidden matches lead to it.
		Set<EID> found = new LinkedHashSet<EID>();
		for (GraphElement e : doc.graph().elements()) {
			EID eid = e.eid();
			if (!doc.inHoist(e) || !matches(doc, eid, pattern, atts, titles))
				continue;
			if (!doc.isHidden(eid))
				found.add(eid);
			else if (atts.isSet(FLFindSettings.SELECT_COLLAPSED_GROUPS) && e instanceof Vertex) {
				Vertex g = doc.graph().parent((Vertex) e);
				// Climbs to the nearest ancestor that is not hidden.
				while (doc.isHidden(g.eid()))
					g = doc.graph().parent(g);
				found.add(g.eid());
			}
		}
		result.addAll(found);
		return result;
	}

	/**
	 * Fields are tried in turn, and the first match ends the search.
	 */
	private static boolean matches(FLDocument doc, EID eid, Pattern p, FindAttributes atts, boolean titles) {
		if (titles && p.matcher(doc.titleForElement(eid)).find())
			return true;
		String note = doc.annotationForElement(eid);
		if (atts.isSet(FLFindSettings.SEARCH_ANNOTATIONS) && note != null && p.matcher(note).find())
			return true;
		// The entity ID is searched as decimal text, so the ID 42 matches "4".
		if (atts.isSet(FLFindSettings.SEARCH_ENTITYID) && doc.isEntity(eid) && p.matcher(Integer.toString(doc.typeIDForElement(eid))).find())
			return true;
		if (atts.isSet(FLFindSettings.SEARCH_UDA_NAMES) || atts.isSet(FLFindSettings.SEARCH_UDA_VALUES))
			for (Map.Entry<String, ?> a : doc.graph().attributes(doc.elementForKey(eid)).entrySet())
				if (DecisionGraphOperatorFamily.isUserDefinedAttributeName(a.getKey())
						&& (atts.isSet(FLFindSettings.SEARCH_UDA_NAMES) && p.matcher(DecisionGraphOperatorFamily.decodeUserDefinedAttributeName(a.getKey())).find()
								|| atts.isSet(FLFindSettings.SEARCH_UDA_VALUES) && p.matcher(String.valueOf(a.getValue())).find()))
					return true;
		Resource[] resources = atts.isSet(FLFindSettings.SEARCH_RESOURCES) ? doc.getResources(eid) : null;
		if (resources != null)
			for (Resource r : resources)
				if (p.matcher(r.getName()).find())
					return true;
		return false;
	}
}
