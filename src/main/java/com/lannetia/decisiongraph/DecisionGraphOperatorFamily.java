package com.lannetia.decisiongraph;

import com.lannetia.logicgraph.operator.OperatorFamily;
import com.lannetia.logicgraph.operator.VertexOperator;

/**
 * The operator set of decision graphs, and the naming of user-defined attributes, which are
 * stored as "user." followed by the user's name.
 */
public class DecisionGraphOperatorFamily extends OperatorFamily {
	public static final VertexOperator[] VERTEX_OPERATORS = VertexOperator.STANDARD;
	private static final String USER_PREFIX = "user.";

	public DecisionGraphOperatorFamily() {
	}

	/** The junctor operator with that display name (case ignored), or null. */
	public static VertexOperator junctorOperatorForDisplayName(String displayName, boolean reverse) {
		// The first match in array order wins; a null name matches nothing.
		for (VertexOperator op : VERTEX_OPERATORS)
			if (op.getDisplayName().equalsIgnoreCase(displayName))
				return op;
		return null;
	}

	public static boolean isUserDefinedAttributeName(String attributeName) {
		// Null is never a user-defined name.
		return attributeName != null && attributeName.startsWith(USER_PREFIX);
	}

	/** The user's name of a user-defined attribute; other names are returned unchanged. */
	public static String decodeUserDefinedAttributeName(String attributeName) {
		// For example, "user.cost" gives "cost" and "cost" stays "cost".
		return isUserDefinedAttributeName(attributeName) ? attributeName.substring(USER_PREFIX.length()) : attributeName;
	}
}
