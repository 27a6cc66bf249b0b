package com.lannetia.app;

import com.lannetia.app.importing.DiagramXSLImporter;
import com.lannetia.app.scripting.ScriptingManager;
import com.lorrerel.app.AbstractApplication;
import com.lorrerel.app.AppRes;
import com.lorrerel.app.DocumentController;
import com.lorrerel.app.DocumentWindow;
import com.lorrerel.app.RDocument;
import com.lorrerel.app.TabbedDocumentOption;
import com.lorrerel.app.find.FindAttributes;
import com.lorrerel.app.platform.ApplicationPlatform;
import com.lorrerel.graph.EID;
import com.lorrerel.shape.widget.Spinner;
import com.lorrerel.ui.Platform;
import com.lorrerel.ui.UIRes;
import com.lorrerel.ui.filedialog.RFileDialog;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.io.File;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.prefs.Preferences;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * The application: starts the program, opens documents in windows or tabs, and holds the settings,
 * the find flags and the import path.
 */
public class FLApplication extends AbstractApplication {
	/** Gamma used to choose legible label colours. */
	public static final double GAMMA_PLATFORM = 2.2;
	public static final String DOCUMENT_EXT = ".xlogic", TEMPLATE_EXT = ".xlogict", SCRIPT_EXT = ".py";

	/**
	 * Built during field initialisation, before the constructor body runs.
	 */
	private final FLSettings mSettings = new FLSettings(getUserPreferenceNode());
	private final FindAttributes mFindAttributes = new FindAttributes();
	private RDocument mClosingWithoutSave;

	public FLApplication() {
		// Every new application starts with title search switched on.
		mFindAttributes.put(FLFind.FLFindSettings.SEARCH_TITLES.toAttributeName(), FLFind.FLFindSettings.SEARCH_TITLES);
	}

	public static FLApplication myApp() {
		return (FLApplication) app();
	}

	/**
	 * Starts the program: resource bundles, platform, application object, the document-modified
	 * notification, the licence check, then a new document or the files given (documents open through
	 * the queue, a .py file runs as a script).
	 */
	public static void main(String[] args) {
		// Startup builds Swing objects, so it runs on the event dispatch thread.
		EventQueue.invokeLater(() -> start(args));
	}

	static FLApplication start(String[] args) {
		// Bundles load before any resource string is read below.
		AppRes.r.getBundle();
		UIRes.r.getBundle();
		FLRes.r.getBundle();
		// A platform already installed is kept; the next line needs one in place.
		if (Platform.getPlatform() == null)
			ApplicationPlatform.install();
		FLApplication app = new FLApplication();
		Platform.getPlatform().setDocumentModifiedNotification(RDocument.DOCUMENT_MODIFIED);
		app.showLicenseDialog(true);
		// allMatch is true for an empty array, so a start without arguments, or with only scripts,
		// opens a new document first and scripts find it open.
		if (Arrays.stream(args).allMatch(a -> a.toLowerCase().endsWith(SCRIPT_EXT)))
			app.newDocument();
		for (String path : args) {
			if (path.toLowerCase().endsWith(SCRIPT_EXT))
				SwingUtilities.invokeLater(() -> ScriptingManager.getManager().runScript(new File(path)));
			else
				app.addToDocumentQueue(path);
		}
		return app;
	}

	@Override
	protected RDocument createDocument() {
		return new FLDocument();
	}

	@Override
	protected DocumentController createDocumentController(RDocument doc) {
		return new FLDocumentController((FLDocument) doc);
	}

	@Override
	protected DocumentWindow<?, ?, ?, ?> createDocumentWindow() {
		return new FLDocumentWindow();
	}

	@Override
	public TabbedDocumentOption getOpenDocumentOption() {
		return mSettings.getOpenDocumentOption();
	}

	/** Asks whether to save a modified document; false when the user cancels or the save fails. */
	@Override
	protected boolean canCloseDocument(RDocument doc) {
		// The document being closed by closeDocumentWithoutSave skips the prompt; so does any
		// unmodified document.
		if (doc == mClosingWithoutSave || !doc.isModified())
			return true;
		int answer = JOptionPane.showConfirmDialog(getTopJFrame(), MessageFormat.format(FLRes.r.get("fl.save.changes.0"), doc.getDisplayName()),
				getApplicationName(), JOptionPane.YES_NO_CANCEL_OPTION);
		if (answer == JOptionPane.YES_OPTION)
			return ((FLDocument) doc).myDocumentController().saveDocument();
		// Closing the dialog gives CLOSED_OPTION, which keeps the document open like Cancel.
		return answer == JOptionPane.NO_OPTION;
	}

	/** Closes doc without asking about unsaved changes. */
	boolean closeDocumentWithoutSave(RDocument doc) {
		mClosingWithoutSave = doc;
		try {
			return closeDocument(doc);
		} finally {
			// Reset in finally so a throwing close leaves no document marked to skip the prompt.
			mClosingWithoutSave = null;
		}
	}

	@Override
	public boolean closeDocument(RDocument doc) {
		boolean closed = super.closeDocument(doc);
		// Views are detached only after a successful close; a cancelled close keeps them.
		if (closed)
			((FLDocument) doc).removeObservers();
		return closed;
	}

	public FLSettings getSettings() {
		return mSettings;
	}

	public FindAttributes getFindAttributes() {
		return mFindAttributes;
	}

	public Spinner.DisplayType getSpinnerDisplayType() {
		return mSettings.getSpinnerDisplay();
	}

	/** False only in a read-only mode; trial copies are full-featured. */
	public boolean isEditable() {
		return true;
	}

	/** Opens a document (.xlogic) or a new document from a template (.xlogict); null on failure. */
	public FLDocument openDocumentFromFile(String path) {
		return openDocumentFromFile(path, null);
	}

	/**
	 * As the one-argument form; when domFunction is given, that Python function of the running script
	 * first receives the file's DOM to change it.
	 */
	public FLDocument openDocumentFromFile(String path, String domFunction) {
		// Made absolute so the same file opened through a relative and an absolute path is found
		// as one open document.
		File file = new File(path).getAbsoluteFile();
		RDocument open = getDocumentForFile(file);
		// An open document is brought forward instead of being reread, so domFunction is not
		// applied to it.
		if (open != null) {
			FLDocumentWindow w = ((FLDocument) open).myDocumentController().myWindow();
			if (w != null)
				w.moveToTop((FLDocument) open);
			return (FLDocument) open;
		}
		try {
			Document dom = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
			// The script changes the DOM before the document reads it, so its changes reach the
			// model.
			if (domFunction != null)
				ScriptingManager.getManager().callFunction(domFunction, dom);
			FLDocument doc = new FLDocument(dom.getDocumentElement());
			// A template opens untitled: no file, and no entry in the recent list, so saving asks
			// for a new name.
			if (!path.toLowerCase().endsWith(TEMPLATE_EXT)) {
				doc.setFile(file);
				mSettings.addRecent("documents", file.getPath(), mSettings.getMaxRecentDocuments());
			}
			showDocument(doc);
			return doc;
		} catch (Exception e) {
			JOptionPane.showMessageDialog(getTopJFrame(), MessageFormat.format(FLRes.r.get("fl.open.error.0"), file.getName()) + "\n" + e.getMessage());
			return null;
		}
	}

	/** Asks for a document or template and opens it; null on cancel. */
	public FLDocument openDefaultDocumentTypesFromFile() {
		JRootPane owner = getTopJFrame() != null ? getTopJFrame().getRootPane() : null;
		RFileDialog d = Platform.getPlatform().getFileOpener(owner, getImportPath());
		// FileNameExtensionFilter takes extensions without the leading dot.
		d.getChooser().setFileFilter(new FileNameExtensionFilter(getApplicationName(), DOCUMENT_EXT.substring(1), TEMPLATE_EXT.substring(1)));
		File f = d.askForLoadFile(owner);
		return f == null ? null : openDocumentFromFile(f.getPath());
	}

	/** Opens the file once the current event is done. */
	public void addToDocumentQueue(String path) {
		SwingUtilities.invokeLater(() -> openDocumentFromFile(path));
	}

	/** Opens the document an XSLT importer makes as a new untitled document; null on failure. */
	public FLDocument loadFromImporter(DiagramXSLImporter importer) {
		try {
			FLDocument doc = new FLDocument(importer.importDocument().getDocumentElement());
			showDocument(doc);
			return doc;
		} catch (Exception e) {
			JOptionPane.showMessageDialog(getTopJFrame(), e.getMessage());
			return null;
		}
	}

	/** A small window in which each line typed adds an entity with that title to the top document. */
	public void openEntityQuickCaptureDialog() {
		JDialog d = new JDialog(getTopJFrame(), FLRes.r.get("fl.quick.capture.title"), false);
		JTextField field = new JTextField(30);
		field.addActionListener(e -> {
			FLDocument doc = (FLDocument) getTopDocument();
			String text = field.getText().trim();
			if (doc == null || text.isEmpty())
				return;
			// Adding and titling form one undo step under the New Entity name.
			doc.beginCoalesceUndo();
			doc.lockDisplay(); // the title comes from the field: no inline title edit on the canvas
			// Cleared first because addEntity connects the new entity to every selected vertex;
			// the captured entity stays unconnected.
			doc.clearSelection();
			doc.addEntity(false, true);
			for (EID eid : doc.selection())
				doc.setTitleForElement(eid, text);
			// False: no forced relayout; the outermost unlock runs the deferred operate and
			// refresh.
			doc.unlockDisplay(false);
			doc.endCoalesceUndo(FLRes.r.get("fl.cmd.new.entity"));
			field.setText("");
		});
		d.add(new JLabel(FLRes.r.get("fl.quick.capture.prompt")), BorderLayout.NORTH);
		d.add(field, BorderLayout.CENTER);
		d.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		AppRes.addCloseActionToDialog(d);
		d.pack();
		d.setLocationRelativeTo(getTopJFrame());
		d.setVisible(true);
	}

	public String getImportPath() {
		// Without a stored path the user's home folder is used.
		return getUserPreferenceNode().get("import.path", System.getProperty("user.home"));
	}

	public void setImportPath(String path) {
		Preferences p = getUserPreferenceNode();
		// Null removes the key, so the getter falls back to the home folder.
		if (path == null)
			p.remove("import.path");
		else
			p.put("import.path", path);
	}
}
