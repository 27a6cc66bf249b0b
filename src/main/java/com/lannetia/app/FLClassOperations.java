package com.lannetia.app;

import com.lannetia.logicgraph.entityclass.Domain;
import com.lannetia.logicgraph.entityclass.DomainManager;
import com.lorrerel.ui.Platform;

import java.io.File;
import java.text.MessageFormat;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * Domain file operations of a window's shown document.
 */
public class FLClassOperations {
	private final FLDocumentWindow mWindow;

	public FLClassOperations(FLDocumentWindow window) {
		mWindow = window;
	}

	/**
	 * Adds the domains of a domain file (.xlogicd) that the shown document lacks by name; a null file
	 * asks for one. Returns the domains added, or null when nothing was read.
	 */
	public Set<Domain> importDomain(File file) {
		FLDocument doc = mWindow.getDocument();
		if (doc == null)
			return null;
		// The assignment in the condition fills file from the dialog; a cancelled dialog returns
		// null before any parsing.
		if (file == null && (file = Platform.getPlatform().getFileOpener(mWindow.getRootPane(), FLApplication.myApp().getImportPath())
				.askForLoadFile(mWindow.getRootPane())) == null)
			return null;
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
			// Symbols in the file resolve through this document's symbol manager.
			DomainManager read = new DomainManager(root, doc.getSymbolManager()::symbolFor);
			Set<Domain> added = new LinkedHashSet<Domain>();
			for (Domain d : read.domains())
				if (doc.getDomainManager().domainForName(d.getName()) == null) {
					doc.getDomainManager().addDomain(d, -1);
					added.add(d);
				}
			// With nothing added the document stays unmodified and an empty set, not null, is
			// returned.
			if (!added.isEmpty()) {
				doc.setModified(true);
				// The tree drops its cached data so the added domains show.
				mWindow.getDomainClassTreeControl().deleteCachedData();
			}
			return added;
		} catch (Exception e) {
			JOptionPane.showMessageDialog(mWindow, MessageFormat.format(FLRes.r.get("fl.open.error.0"), file.getName()) + "\n" + e.getMessage());
			return null;
		}
	}
}
