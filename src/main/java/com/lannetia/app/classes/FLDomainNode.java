package com.lannetia.app.classes;

import com.lannetia.logicgraph.entityclass.Domain;
import com.lannetia.logicgraph.entityclass.EntityClass;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * Class-tree node for one domain, holding a node per class of the domain.
 */
public class FLDomainNode extends DefaultMutableTreeNode
{
	private static final long serialVersionUID = 1L;

	public FLDomainNode(Domain domain) {
		// Children are built once here, so classes added to the domain later appear only after
		// install runs again.
		super(domain, true);
		for (EntityClass ec : domain.classes())
			add(new FLClassNode(ec));
	}

	public Domain getDomain() {
		return (Domain) getUserObject();
	}

	/** A domain holding a shipped class counts as built in. */
	public boolean isBuiltIn() {
		// A domain with no classes counts as not built in.
		for (EntityClass ec : getDomain().classes())
			if (ec.isBuiltIn())
				return true;
		return false;
	}

	@Override
	public String toString() {
		return getDomain().getName();
	}

	/**
	 * Fills the tree with one node per domain (hidden root) and draws it with the class-tree renderer.
	 */
	public static void install(JTree tree, Iterable<Domain> domains) {
		DefaultMutableTreeNode root = new DefaultMutableTreeNode();
		for (Domain d : domains)
			root.add(new FLDomainNode(d));
		tree.setModel(new DefaultTreeModel(root));
		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);
		// An existing renderer of this type is kept, so calling install again does not replace it.
		if (!(tree.getCellRenderer() instanceof FLClassTreeRenderer))
			tree.setCellRenderer(new FLClassTreeRenderer());
	}
}
