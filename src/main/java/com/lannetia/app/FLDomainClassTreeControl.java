package com.lannetia.app;

import com.lannetia.app.classes.FLClassNode;
import com.lannetia.app.classes.FLDomainNode;
import com.lannetia.logicgraph.entityclass.Domain;
import com.lannetia.logicgraph.entityclass.EntityClass;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;

import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * The window's tree of the shown document's domains and classes; the selected class is the one new
 * entities get.
 */
public class FLDomainClassTreeControl {
	private final FLDocumentWindow mWindow;
	private final JTree mTree = new JTree();

	public FLDomainClassTreeControl(FLDocumentWindow window) {
		mWindow = window;
		// With no model the tree is empty until deleteCachedData installs one. setSelectedClass
		// and deleteCachedData both allow the null model.
		mTree.setModel(null);
		// JTree shows node tooltips only once it is registered with the ToolTipManager.
		ToolTipManager.sharedInstance().registerComponent(mTree);
		// Clicking a class adds an entity of that class, as its tooltip says; with Alt as predecessor.
		mTree.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				TreePath p = mTree.getPathForLocation(e.getX(), e.getY());
				FLDocument doc = mWindow.getDocument();
				// Clicks on a domain node or on empty space add nothing, and so does a click while
				// no document is shown.
				if (doc != null && p != null && p.getLastPathComponent() instanceof FLClassNode)
					doc.addEntity(((FLClassNode) p.getLastPathComponent()).getEntityClass(), !e.isAltDown(), true);
			}
		});
	}

	public JTree getTree() {
		return mTree;
	}

	private Object selectedObject() {
		TreePath p = mTree.getSelectionPath();
		return p == null ? null : p.getLastPathComponent();
	}

	/** The selected class, or null. */
	public EntityClass getSelectedClass() {
		Object o = selectedObject();
		return o instanceof FLClassNode ? ((FLClassNode) o).getEntityClass() : null;
	}

	/** The selected domain, or that of the selected class, or null. */
	public Domain getSelectedDomain() {
		Object o = selectedObject();
		if (o instanceof FLClassNode)
			o = ((FLClassNode) o).getParent();
		return o instanceof FLDomainNode ? ((FLDomainNode) o).getDomain() : null;
	}

	public void setSelectedClass(EntityClass ec) {
		DefaultMutableTreeNode root = mTree.getModel() == null ? null : (DefaultMutableTreeNode) mTree.getModel().getRoot();
		if (root == null)
			return;
		for (Enumeration<?> e = root.depthFirstEnumeration(); e.hasMoreElements();) {
			Object n = e.nextElement();
			// Classes are matched by identity, and the first in depth-first order is selected.
			// When nothing matches, the selection is left as it was.
			if (n instanceof FLClassNode && ((FLClassNode) n).getEntityClass() == ec) {
				TreePath p = new TreePath(((FLClassNode) n).getPath());
				mTree.setSelectionPath(p);
				mTree.scrollPathToVisible(p);
				return;
			}
		}
	}

	/** Rebuilds the tree from the shown document, keeping the selected class. */
	public void deleteCachedData() {
		// Taken before the tree is rebuilt, so that it can be selected again afterwards.
		EntityClass selected = getSelectedClass();
		FLDocument doc = mWindow.getDocument();
		if (doc == null) {
			mTree.setModel(null);
			return;
		}
		FLDomainNode.install(mTree, doc.getDomainManager().domains());
		// getRowCount grows as rows expand, so rows uncovered by earlier expansions are reached
		// too, and the whole tree ends up expanded.
		for (int i = 0; i < mTree.getRowCount(); i++)
			mTree.expandRow(i);
		if (selected != null)
			setSelectedClass(selected);
	}

	/** Adds a domain with a new unique name to the shown document; null when none is shown. */
	public Domain newDomain() {
		FLDocument doc = mWindow.getDocument();
		if (doc == null)
			return null;
		String base = FLRes.r.get("fl.cmd.new.domain"), name = base;
		// The first free name of base, base 2, base 3 and so on is taken.
		for (int n = 2; doc.getDomainManager().domainForName(name) != null; n++)
			name = base + " " + n;
		Domain d = new Domain(name);
		doc.getDomainManager().addDomain(d, -1);
		doc.setModified(true);
		deleteCachedData();
		return d;
	}

	/** Removes the domain from the shown document, after asking when ask is true. */
	public void deleteDomain(Domain domain, boolean ask) {
		FLDocument doc = mWindow.getDocument();
		// When ask is false, no dialog is shown. Cancelling or closing the dialog leaves the
		// domain in place.
		if (doc == null || ask && JOptionPane.showConfirmDialog(mWindow, FLRes.r.get("fl.cmd.delete.domain") + " \"" + domain.getName() + "\"?",
				mWindow.getTitle(), JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
			return;
		// A negative result means the domain was not in the manager, so the document stays
		// unmodified.
		if (doc.getDomainManager().removeDomain(domain) >= 0) {
			doc.setModified(true);
			deleteCachedData();
		}
	}
}
