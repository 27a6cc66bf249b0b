/*
 * Wraps one entity class as a tree node that never takes children and shows the class's name as
 * its label.
 */
package com.lannetia.app.classes;

import com.lannetia.logicgraph.entityclass.EntityClass;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Class-tree node for one entity class.
 */
public class FLClassNode extends DefaultMutableTreeNode
{
	private static final long serialVersionUID = 1L;

	public FLClassNode(EntityClass entityClass) {
		// Passing false makes the node refuse any child.
		super(entityClass, false);
	}

	public EntityClass getEntityClass() {
		return (EntityClass) getUserObject();
	}

	@Override
	public String toString() {
		return getEntityClass().getName();
	}
}
